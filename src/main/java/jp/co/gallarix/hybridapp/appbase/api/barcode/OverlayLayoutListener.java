/*
 * Sets matrixDirty on the given overlay each time the observed view's layout changes; the new and
 * old bounds passed in are not used.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.view.View;

public final class OverlayLayoutListener implements View.OnLayoutChangeListener {

    public final Barcode.OverlayView overlayView;

    public OverlayLayoutListener(Barcode.OverlayView overlayView) {
        this.overlayView = overlayView;
    }

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        this.overlayView.matrixDirty = true;
    }
}
