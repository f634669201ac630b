/*
 * Runs barcode detection on camera analysis frames and passes what it finds to the shared Barcode
 * object, drawing through its overlay when one exists. analyze sizes the overlay to the upright
 * frame, hands the frame to the scanner and registers a second instance as the completion
 * listener. onComplete then clears old graphics, sends any results, closes the frame and asks the
 * overlay to redraw. Every overlay access goes through Barcode.overlayLock.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

import android.media.Image;
import android.view.View;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.common.InputImage;

import java.util.List;

/**
 * This class has two roles. As the frame analyzer, closeable holds the scanner. As the detection
 * completion listener, it holds the frame, which onComplete closes.
 */
public final class BarcodeAnalyzer implements ImageAnalysis.Analyzer,
        OnCompleteListener<List<com.google.mlkit.vision.barcode.common.Barcode>> {

    public final Barcode barcode;

    public final AutoCloseable closeable;

    public BarcodeAnalyzer(Barcode barcode, AutoCloseable closeable) {
        this.barcode = barcode;
        this.closeable = closeable;
    }

    @Override
    public void analyze(ImageProxy frame) {
        // 1 when the frame is sideways (90 or 270 degrees), so width and height are swapped below.
        int rotated;
        Barcode barcode = this.barcode;
        BarcodeScanner barcodeScanner = (BarcodeScanner) this.closeable;
        Image image = frame.getImage();
        if (image != null) {
            int rotation = frame.getImageInfo().getRotationDegrees();
            if (90 == rotation || 270 == rotation) {
                rotated = 1;
            } else {
                rotated = 0;
            }
            // Upright size: a 640×480 image at rotation 90 gives width 480 and height 640.
            int width = rotated != 0 ? image.getHeight() : image.getWidth();
            int height = rotated != 0 ? image.getWidth() : image.getHeight();
            synchronized (barcode.overlayLock) {
                if (barcode.overlayView != null) {
                    barcode.overlayView.setSourceSize(width, height);
                }
            }
            // A new instance holds this frame, so onComplete can close it after detection ends.
            barcodeScanner.process(InputImage.fromMediaImage(image, rotation)).addOnCompleteListener(new BarcodeAnalyzer(barcode, frame));
        } else {
            // With no image there is nothing to detect, so the frame is released at once.
            frame.close();
        }
    }

    @Override
    public void onComplete(Task<List<com.google.mlkit.vision.barcode.common.Barcode>> task) {
        Barcode barcode = this.barcode;
        ImageProxy frame = (ImageProxy) this.closeable;
        synchronized (barcode.overlayLock) {
            if (barcode.overlayView != null) {
                barcode.overlayView.clearGraphics();
            }
        }
        try {
            if (task.isSuccessful()) {
                List results = task.getResult();
                if (!results.isEmpty()) {
                    // Empty result lists are not sent.
                    barcode.sendResults(results);
                }
            } else {
                task.getException();
            }
        } catch (IllegalStateException | RuntimeExecutionException unused) {
            // A failed detection is ignored; the frame is still released below.
        }
        frame.close();
        synchronized (barcode.overlayLock) {
            if (barcode.overlayView != null) {
                // postInvalidate queues a redraw, so the cleared or newly drawn graphics appear.
                barcode.overlayView.postInvalidate();
            }
        }
    }
}
