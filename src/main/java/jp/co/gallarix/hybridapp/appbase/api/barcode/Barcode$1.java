package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.view.ScaleGestureDetector;

import androidx.camera.core.Camera;
import androidx.camera.core.ZoomState;

import java.util.concurrent.Executor;

/**
 * Pinch handler that scales the camera setting read from state.
 */
class Barcode$1 extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    public final Barcode barcode;
    public final Executor executor;

    public Barcode$1( //拡大のための設定
            Barcode barcode, Executor executor) {

        super();

        this.barcode = barcode;
        this.executor = executor;
    }

    // 2本指でのピンチイン・アウトを許可するジェスチャーの実装.
    @Override
    public final boolean onScale(ScaleGestureDetector detector) {

        Barcode barcode = this.barcode;
        Camera camera = barcode.camera;

        if (camera != null) {
            ZoomState state = camera.getCameraInfo().getZoomState().getValue();
            // With no state yet the gesture is ignored.
            if (state != null) {
                // The current value times the gesture factor, e.g. 2.0 × 1.1 = 2.2, applied on
                // each scale event.
                float ratio = state.getZoomRatio() * detector.getScaleFactor();

                barcode.camera.getCameraControl().setZoomRatio(ratio).addListener(new StaticInitTask(0),this.executor);
            }
        }

        // Returning true makes the detector measure the next factor from this event, which is why
        // it multiplies the current value rather than a starting one.
        return true;
    }

    public static final int defaultValue =0;

}
