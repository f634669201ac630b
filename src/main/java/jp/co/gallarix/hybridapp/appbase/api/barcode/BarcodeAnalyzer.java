package jp.co.gallarix.hybridapp.appbase.api.barcode;

import A.E_2;
import A.l0_2;

import A1.o_2;

import android.media.Image;
import android.view.View;

import java.util.List;

/**
 * This class has two roles. As the frame analyzer, closeable holds the scanner. As the detection
 * completion listener, it holds the frame, which p0 closes.
 */
public final class BarcodeAnalyzer implements A1.d_2 {

    public final Barcode barcode;

    public final AutoCloseable closeable;

    public BarcodeAnalyzer(Barcode barcode, AutoCloseable closeable) {
        this.barcode = barcode;
        this.closeable = closeable;
    }

    public void a(l0_2 frame) {
        int rotated;
        Barcode barcode = this.barcode;
        m2.d_2 barcodeScanner = (m2.d_2) this.closeable;
        Image image = frame.H.i();
        if (image != null) {
            int rotation = frame.K.d();
            // At 90 or 270 degrees, width and height swap. For example, a 1920×1080 image reports
            // 1080×1920.
            if (90 == rotation || 270 == rotation) {
                rotated = 1;
            } else {
                rotated = 0;
            }
            int width = rotated != 0 ? image.getHeight() : image.getWidth();
            int height = rotated != 0 ? image.getWidth() : image.getHeight();
            synchronized (barcode.overlayLock) {
                if (barcode.overlayView != null) {
                    barcode.overlayView.setSourceSize(width, height);
                }
            }
            barcodeScanner.j(n2.a_2.a(image, rotation)).a(new BarcodeAnalyzer(barcode, frame));
        }
    }

    @Override
    public void p0(o_2 task) {
        Barcode barcode = this.barcode;
        E_2 frame = (l0_2) this.closeable;
        synchronized (barcode.overlayLock) {
            if (barcode.overlayView != null) {
                barcode.overlayView.clearGraphics();
            }
        }
        try {
            if (task.j()) {
                List results = (List) task.h();
                // Empty result lists are not forwarded.
                if (!results.isEmpty()) {
                    barcode.sendResults(results);
                }
            } else {
                task.g();
            }
        } catch (IllegalStateException | A1.g_2 unused) {
            // A failed detection is ignored; the frame is still released below.
        }
        // The frame is closed whether detection succeeded, failed, or found nothing.
        frame.close();
        synchronized (barcode.overlayLock) {
            if (barcode.overlayView != null) {
                barcode.overlayView.postInvalidate();
            }
        }
    }
}
