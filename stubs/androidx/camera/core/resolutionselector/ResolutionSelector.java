// Stand-in for CameraX's androidx.camera.core.resolutionselector.ResolutionSelector: the frame
// size an ImageAnalysis asks for. (The stand-in camera's frames are its pictures as they are.)
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {

    public static final class Builder {
        public Builder setAspectRatioStrategy(AspectRatioStrategy strategy) {
            return this;
        }

        public Builder setResolutionStrategy(ResolutionStrategy strategy) {
            return this;
        }

        public ResolutionSelector build() {
            return new ResolutionSelector();
        }
    }
}
