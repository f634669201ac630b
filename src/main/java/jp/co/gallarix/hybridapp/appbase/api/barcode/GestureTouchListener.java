/*
 * Forwards each touch on the preview to an optional pinch detector and an optional tap detector,
 * and reports the touch as handled when either consumed it. A detector passed as null is skipped.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public final class GestureTouchListener implements View.OnTouchListener {

    public final ScaleGestureDetector scaleDetector;

    public final GestureDetector gestureDetector;

    public GestureTouchListener(ScaleGestureDetector scaleGestureDetector, GestureDetector gestureDetector) {
        this.scaleDetector = scaleGestureDetector;
        this.gestureDetector = gestureDetector;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Calling performClick keeps click and accessibility handling working alongside this
        // touch listener.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            view.performClick();
        }
        ScaleGestureDetector scaleGestureDetector = this.scaleDetector;
        // False when there is no pinch detector; otherwise whether that detector consumed the
        // event.
        boolean handled = scaleGestureDetector != null && scaleGestureDetector.onTouchEvent(motionEvent);
        GestureDetector gestureDetector = this.gestureDetector;
        // Non-short-circuit OR so both detectors always see the event.
        return handled | (gestureDetector != null && gestureDetector.onTouchEvent(motionEvent));
    }
}
