// Stand-in for CameraX's androidx.camera.core.ViewPort: the visible part of the camera's picture.
// (Analysis frames keep the whole picture, as CameraX's do: it only sets their crop rectangle.)
package androidx.camera.core;

import android.util.Rational;

public final class ViewPort {

    public static final class Builder {
        public Builder(Rational aspectRatio, int rotation) {
        }

        public ViewPort build() {
            return new ViewPort();
        }
    }
}
