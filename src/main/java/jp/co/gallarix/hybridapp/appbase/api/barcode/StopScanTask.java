/*
 * Releases the shared Barcode's resources and then reports success for callbackId; this task has
 * no error path.
 */
package jp.co.gallarix.hybridapp.appbase.api.barcode;

public final class StopScanTask implements Runnable {

    public final Barcode barcode;

    public final String callbackId;

    public StopScanTask(Barcode barcode, String callbackId) {
        this.barcode = barcode;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        Barcode barcode = this.barcode;
        String callbackId = this.callbackId;
        barcode.releaseResources();
        barcode.invokeSuccess(callbackId);
    }
}
