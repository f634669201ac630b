// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanning: makes scanners.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {

    private BarcodeScanning() {
    }

    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner();
    }
}
