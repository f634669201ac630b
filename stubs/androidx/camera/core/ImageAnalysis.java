// Stand-in for CameraX's androidx.camera.core.ImageAnalysis: the stand-in camera hands its frames
// to the analyzer set here, on the analyzer's executor.
package androidx.camera.core;

import androidx.camera.core.resolutionselector.ResolutionSelector;

import java.util.concurrent.Executor;

public final class ImageAnalysis extends UseCase {

    /** The analyzer gets the next frame once it has closed the one it has. */
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    volatile Executor executor;
    volatile Analyzer analyzer;

    ImageAnalysis() {
    }

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    public static final class Builder {
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public Builder setResolutionSelector(ResolutionSelector resolutionSelector) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
