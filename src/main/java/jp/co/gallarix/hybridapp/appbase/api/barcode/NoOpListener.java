package jp.co.gallarix.hybridapp.appbase.api.barcode;

/**
 * Runs when a zoom or focus request of the camera ends, and does nothing with it. Kind 0 reads
 * from PinchZoomListener, and every other kind reads from TapFocusListener.
 */
public final class NoOpListener implements Runnable {

    public final int kind;

    public NoOpListener(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Only reads a static field of the selected listener class; the value is unused.
        switch (this.kind) {
            case 0:
                int i = Barcode.PinchZoomListener.defaultValue;
                return;
            default:
                int i2 = Barcode.TapFocusListener.defaultValue;
                return;
        }
    }
}
