// Stand-in for CameraX's androidx.camera.core.ViewPort: the visible part of the camera's picture.
// (Analysis frames keep the whole picture, as CameraX's do: it only sets their crop rectangle.)
package androidx.camera.core;

import android.util.Rational;

public final class ViewPort {

    final Rational aspectRatio;
    final int rotation;

    ViewPort(Rational aspectRatio, int rotation) {
        this.aspectRatio = aspectRatio;
        this.rotation = rotation;
    }

    public static final class Builder {
        private final Rational aspectRatio;
        private final int rotation;

        public Builder(Rational aspectRatio, int rotation) {
            this.aspectRatio = aspectRatio;
            this.rotation = rotation;
        }

        public ViewPort build() {
            return new ViewPort(aspectRatio, rotation);
        }
    }
}
