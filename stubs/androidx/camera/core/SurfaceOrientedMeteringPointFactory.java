// Stand-in for CameraX's androidx.camera.core.SurfaceOrientedMeteringPointFactory: points of a
// width x height surface showing the camera's whole picture.
package androidx.camera.core;

import android.graphics.PointF;

public class SurfaceOrientedMeteringPointFactory extends MeteringPointFactory {

    private final float width;
    private final float height;

    public SurfaceOrientedMeteringPointFactory(float width, float height) {
        this.width = width;
        this.height = height;
    }

    @Override
    protected PointF convertPoint(float x, float y) {
        return new PointF(x / width, y / height);
    }
}
