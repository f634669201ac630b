// Stand-in for CameraX's androidx.camera.core.ImageInfo: what the camera tells of a frame.
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
