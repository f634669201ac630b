package jp.co.gallarix.hybridapp.appbase.api.barcode;

/**
 * Kind 0 reads from Barcode$1, and every other kind reads from Barcode$2.
 */
public final class StaticInitTask implements Runnable {

    public final int kind;

    public StaticInitTask(int kind) {
        this.kind = kind;
    }

    @Override
    public final void run() {
        // Only reads a static field of the selected listener class; the value is unused.
        switch (this.kind) {
            case 0:
                int i = Barcode$1.defaultValue;
                return;
            default:
                int i2 = Barcode$2.defaultValue;
                return;
        }
    }
}
