// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions: the default, all
// formats.
package com.google.mlkit.vision.barcode;

public final class BarcodeScannerOptions {

    private BarcodeScannerOptions() {
    }

    public static final class Builder {
        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions();
        }
    }
}
