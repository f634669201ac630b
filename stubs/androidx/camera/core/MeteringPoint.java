// Stand-in for CameraX's androidx.camera.core.MeteringPoint: a point of the camera's picture.
package androidx.camera.core;

public class MeteringPoint {

    MeteringPoint() {
    }
}
