// Stand-in for CameraX's androidx.camera.core.MeteringPointFactory: turns a point of some
// coordinate system into a MeteringPoint of the camera's picture.
package androidx.camera.core;

public abstract class MeteringPointFactory {

    public final MeteringPoint createPoint(float x, float y) {
        return new MeteringPoint();
    }
}
