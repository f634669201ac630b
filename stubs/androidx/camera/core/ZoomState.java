// Stand-in for CameraX's androidx.camera.core.ZoomState (an interface there): the camera's zoom.
package androidx.camera.core;

public final class ZoomState {

    private final float zoomRatio;

    ZoomState(float zoomRatio) {
        this.zoomRatio = zoomRatio;
    }

    public float getZoomRatio() {
        return zoomRatio;
    }
}
