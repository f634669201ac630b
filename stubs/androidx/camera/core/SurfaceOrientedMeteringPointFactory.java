// Stand-in for CameraX's androidx.camera.core.SurfaceOrientedMeteringPointFactory: points of a
// width x height surface showing the camera's whole picture.
package androidx.camera.core;

public class SurfaceOrientedMeteringPointFactory extends MeteringPointFactory {

    public SurfaceOrientedMeteringPointFactory(float width, float height) {
    }
}
