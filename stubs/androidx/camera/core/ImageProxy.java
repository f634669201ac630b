// Stand-in for CameraX's androidx.camera.core.ImageProxy: one analysis frame, handed back to the
// camera by close().
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
