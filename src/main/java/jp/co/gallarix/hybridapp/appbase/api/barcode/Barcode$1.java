package jp.co.gallarix.hybridapp.appbase.api.barcode;

import A.A0_2;

import O.b_2;

import android.view.ScaleGestureDetector;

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
        b_2 camera = barcode.camera;

        if (camera != null) {
            A0_2 state = (A0_2) camera.I.W.b.h().d();
            // With no state yet the gesture is ignored.
            if (state != null) {
                // The current value times the gesture factor, e.g. 2.0 × 1.1 = 2.2, applied on
                // each scale event.
                float ratio = state.b() * detector.getScaleFactor();

                barcode.camera.I.V.H.a(ratio).a(new StaticInitTask(0),this.executor);
            }
        }

        // Returning true makes the detector measure the next factor from this event, which is why
        // it multiplies the current value rather than a starting one.
        return true;
    }

    public static final int defaultValue =0;

}
