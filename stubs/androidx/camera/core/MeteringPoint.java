// Stand-in for CameraX's androidx.camera.core.MeteringPoint: a point of the camera's picture,
// x and y from 0 to 1.
package androidx.camera.core;

public class MeteringPoint {

    private final float x;
    private final float y;

    MeteringPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
