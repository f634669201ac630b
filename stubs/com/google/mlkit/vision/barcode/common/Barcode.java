// Stand-in for ML Kit's com.google.mlkit.vision.barcode.common.Barcode: one barcode found, from
// ZXing's result, with ML Kit's format values.
package com.google.mlkit.vision.barcode.common;

import android.graphics.Rect;

import com.google.zxing.Result;
import com.google.zxing.ResultPoint;

/**
 * Built from a ZXing result, unlike ML Kit's class, which has no such constructor.
 */
public final class Barcode {

    public static final int FORMAT_UNKNOWN = -1;
    public static final int FORMAT_CODE_128 = 1;
    public static final int FORMAT_CODE_39 = 2;
    public static final int FORMAT_CODE_93 = 4;
    public static final int FORMAT_CODABAR = 8;
    public static final int FORMAT_DATA_MATRIX = 16;
    public static final int FORMAT_EAN_13 = 32;
    public static final int FORMAT_EAN_8 = 64;
    public static final int FORMAT_ITF = 128;
    public static final int FORMAT_QR_CODE = 256;
    public static final int FORMAT_UPC_A = 512;
    public static final int FORMAT_UPC_E = 1024;
    public static final int FORMAT_PDF417 = 2048;
    public static final int FORMAT_AZTEC = 4096;

    private final String rawValue;
    private final int format;
    private final Rect boundingBox;

    /** Stand-in only: the barcode ZXing found. */
    public Barcode(Result result) {
        this.rawValue = result.getText();
        this.format = format(result);
        Rect box = null;
        // The box spans only ZXing's points, for a QR code the finder centres, so it can be
        // tighter than ML Kit's box around the whole code.
        for (ResultPoint point : result.getResultPoints()) {
            int x = Math.round(point.getX());
            int y = Math.round(point.getY());
            if (box == null) {
                box = new Rect(x, y, x, y);
            } else {
                box.union(x, y);
            }
        }
        this.boundingBox = box;
    }

    private static int format(Result result) {
        switch (result.getBarcodeFormat()) {
            case CODE_128: return FORMAT_CODE_128;
            case CODE_39: return FORMAT_CODE_39;
            case CODE_93: return FORMAT_CODE_93;
            case CODABAR: return FORMAT_CODABAR;
            case DATA_MATRIX: return FORMAT_DATA_MATRIX;
            case EAN_13: return FORMAT_EAN_13;
            case EAN_8: return FORMAT_EAN_8;
            case ITF: return FORMAT_ITF;
            case QR_CODE: return FORMAT_QR_CODE;
            case UPC_A: return FORMAT_UPC_A;
            case UPC_E: return FORMAT_UPC_E;
            case PDF_417: return FORMAT_PDF417;
            case AZTEC: return FORMAT_AZTEC;
            default: return FORMAT_UNKNOWN;
        }
    }

    /** The box around the points ZXing located the barcode by; null without any. */
    public Rect getBoundingBox() {
        return boundingBox;
    }

    public String getRawValue() {
        return rawValue;
    }

    public int getFormat() {
        return format;
    }
}
