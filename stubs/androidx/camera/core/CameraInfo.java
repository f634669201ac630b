// Stand-in for CameraX's androidx.camera.core.CameraInfo (an interface there): the stand-in
// camera's state.
package androidx.camera.core;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class CameraInfo {

    final MutableLiveData<ZoomState> zoomState = new MutableLiveData<>(new ZoomState(1f));

    CameraInfo() {
    }

    public LiveData<ZoomState> getZoomState() {
        return zoomState;
    }
}
