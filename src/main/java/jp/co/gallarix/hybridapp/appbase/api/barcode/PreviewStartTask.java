/*
 * Sets up the on-screen part of a scan on the thread that runs it. The requested rectangle is
 * turned into margins inside the container. The new preview view and the optional overlay are
 * stored on the shared Barcode, where the analyzer and CameraBindTask later read them. The same
 * main executor both runs the bind task and is used by it for frame analysis.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.Executor;

/**
 * Adds the preview, and an overlay when requested, to the container, then gets the shared provider
 * future and registers CameraBindTask on the main executor.
 */
public final class PreviewStartTask implements Runnable {

    public final Barcode barcode;

    /**
     * Offset of the preview from the container's left edge; top is the same offset from the top
     * edge.
     */
    public final int left;

    public final int top;

    /**
     * Container sizes, used only to turn the preview rectangle into right and bottom margins.
     */
    public final int parentWidth;

    public final int width;

    public final int parentHeight;

    public final int height;

    public final RelativeLayout container;

    public final String overlayMode;

    public final int overlayColor;

    public final double cornerRadius;

    public final double scale;

    public final boolean scaleGestureEnabled;

    public final boolean tapGestureEnabled;

    public final String callbackId;

    public PreviewStartTask(Barcode barcode, int left, int top, int parentWidth, int width, int parentHeight, int height, RelativeLayout container, String overlayMode, int overlayColor, double cornerRadius, double scale, boolean scaleGestureEnabled, boolean tapGestureEnabled, String callbackId) {
        this.barcode = barcode;
        this.left = left;
        this.top = top;
        this.parentWidth = parentWidth;
        this.width = width;
        this.parentHeight = parentHeight;
        this.height = height;
        this.container = container;
        this.overlayMode = overlayMode;
        this.overlayColor = overlayColor;
        this.cornerRadius = cornerRadius;
        this.scale = scale;
        this.scaleGestureEnabled = scaleGestureEnabled;
        this.tapGestureEnabled = tapGestureEnabled;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        Barcode barcode = this.barcode;
        int left = this.left;
        int top = this.top;
        int parentWidth = this.parentWidth;
        int width = this.width;
        int parentHeight = this.parentHeight;
        int height = this.height;
        ViewGroup container = this.container;
        String overlayMode = this.overlayMode;
        int overlayColor = this.overlayColor;
        double cornerRadius = this.cornerRadius;
        double scale = this.scale;
        boolean scaleGestureEnabled = this.scaleGestureEnabled;
        boolean tapGestureEnabled = this.tapGestureEnabled;
        String callbackId = this.callbackId;
        Context context = barcode.context;
        Executor executor = ContextCompat.getMainExecutor(context);
        // Place the preview at the requested bounds inside the container.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        // The right margin is what remains of the container width: with parentWidth 1080, left 100
        // and width 600 it is 380. A rectangle wider than the space left gives a negative margin.
        layoutParams.rightMargin = parentWidth - (left + width);
        // The same holds for the bottom: parentHeight 1920, top 200 and height 800 give 920.
        layoutParams.bottomMargin = parentHeight - (top + height);
        // A new preview view replaces any previous reference each time this runs.
        barcode.previewView = new PreviewView(context);
        // FILL_CENTER fills the view and crops the camera image, keeping it centered.
        barcode.previewView.setScaleType(PreviewView.ScaleType.FILL_CENTER);
        container.addView(barcode.previewView, layoutParams);
        // Any non-null mode adds the overlay; the mode's value is not otherwise read here.
        if (overlayMode != null) {
            // The corner radius is multiplied by scale before the float cast. For example, 2.0 ×
            // 3.0 gives 6.0f.
            Barcode.OverlayView overlayView = new Barcode.OverlayView(context, overlayColor, (float) (cornerRadius * scale));
            barcode.overlayView = overlayView;
            // The overlay uses the same layout params as the preview and is added after it, so it
            // covers the same area and is drawn above it.
            container.addView(overlayView, layoutParams);
        } else {
            // A null overlay makes the analyzer skip all overlay updates.
            barcode.overlayView = null;
        }
        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);
        // Binding runs on the main thread's executor once the provider is ready.
        future.addListener(new CameraBindTask(barcode, future, executor, context, scaleGestureEnabled, tapGestureEnabled, callbackId), executor);
    }
}
