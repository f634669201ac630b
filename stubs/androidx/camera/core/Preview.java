// Stand-in for CameraX's androidx.camera.core.Preview: the stand-in camera hands each picture it
// sees to the preview's surface provider.
package androidx.camera.core;

import android.graphics.Bitmap;

public final class Preview extends UseCase {

    /** Stand-in for Preview.SurfaceProvider: shows the camera's pictures. */
    public interface SurfaceProvider {
        void onFrame(Bitmap picture);
    }

    volatile SurfaceProvider surfaceProvider;

    Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    public void setTargetRotation(int rotation) {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
