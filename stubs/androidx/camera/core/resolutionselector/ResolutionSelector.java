// Stand-in for CameraX's androidx.camera.core.resolutionselector.ResolutionSelector: the frame
// size an ImageAnalysis asks for. (The stand-in camera's frames are its pictures as they are.)
package androidx.camera.core.resolutionselector;

public final class ResolutionSelector {

    final AspectRatioStrategy aspectRatioStrategy;
    final ResolutionStrategy resolutionStrategy;

    ResolutionSelector(AspectRatioStrategy aspectRatioStrategy, ResolutionStrategy resolutionStrategy) {
        this.aspectRatioStrategy = aspectRatioStrategy;
        this.resolutionStrategy = resolutionStrategy;
    }

    public static final class Builder {
        private AspectRatioStrategy aspectRatioStrategy = AspectRatioStrategy.RATIO_4_3_FALLBACK_AUTO_STRATEGY;
        private ResolutionStrategy resolutionStrategy;

        public Builder setAspectRatioStrategy(AspectRatioStrategy strategy) {
            this.aspectRatioStrategy = strategy;
            return this;
        }

        public Builder setResolutionStrategy(ResolutionStrategy strategy) {
            this.resolutionStrategy = strategy;
            return this;
        }

        public ResolutionSelector build() {
            return new ResolutionSelector(aspectRatioStrategy, resolutionStrategy);
        }
    }
}
