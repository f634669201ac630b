// Stand-in for CameraX's androidx.camera.core.CameraControl (an interface there): zooms the
// stand-in camera. Its pictures are sharp everywhere, so focusing and metering change nothing.
package androidx.camera.core;

import android.os.Looper;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class CameraControl {

    private final CameraInfo cameraInfo;

    CameraControl(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    public ListenableFuture<Void> setZoomRatio(float ratio) {
        ZoomState state = new ZoomState(ratio);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cameraInfo.zoomState.setValue(state);
        } else {
            cameraInfo.zoomState.postValue(state);
        }
        return Futures.immediateFuture(null);
    }

    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        return Futures.immediateFuture(new FocusMeteringResult());
    }
}
