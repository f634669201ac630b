// Stand-in for CameraX's androidx.camera.core.CameraControl (an interface there): zooms the
// stand-in camera and points its focus, refusing what CameraX refuses.
package androidx.camera.core;

import android.os.Looper;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

public final class CameraControl {

    /** The stand-in camera's zoom range. */
    static final float MIN_ZOOM_RATIO = 1f;
    static final float MAX_ZOOM_RATIO = 8f;

    private final CameraInfo cameraInfo;

    /** Stand-in only: the point the camera last focused and metered on, null until then. */
    public volatile MeteringPoint focusPoint;

    CameraControl(CameraInfo cameraInfo) {
        this.cameraInfo = cameraInfo;
    }

    public ListenableFuture<Void> setZoomRatio(float ratio) {
        if (ratio < MIN_ZOOM_RATIO || ratio > MAX_ZOOM_RATIO) {
            return Futures.immediateFailedFuture(new IllegalArgumentException(
                    "Requested zoomRatio " + ratio + " is not within valid range ["
                            + MIN_ZOOM_RATIO + " , " + MAX_ZOOM_RATIO + "]"));
        }
        ZoomState state = new ZoomState(ratio);
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cameraInfo.zoomState.setValue(state);
        } else {
            cameraInfo.zoomState.postValue(state);
        }
        return Futures.immediateFuture(null);
    }

    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        MeteringPoint point = action.point;
        if (point.getX() < 0f || point.getX() > 1f || point.getY() < 0f || point.getY() > 1f) {
            return Futures.immediateFailedFuture(new IllegalArgumentException(
                    "None of the specified AF/AE/AWB MeteringPoints is supported on this camera."));
        }
        focusPoint = point;
        return Futures.immediateFuture(new FocusMeteringResult());
    }
}
