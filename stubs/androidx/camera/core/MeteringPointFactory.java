// Stand-in for CameraX's androidx.camera.core.MeteringPointFactory: turns a point of some
// coordinate system into a MeteringPoint of the camera's picture.
package androidx.camera.core;

import android.graphics.PointF;

public abstract class MeteringPointFactory {

    protected abstract PointF convertPoint(float x, float y);

    public final MeteringPoint createPoint(float x, float y) {
        PointF point = convertPoint(x, y);
        return new MeteringPoint(point.x, point.y);
    }
}
