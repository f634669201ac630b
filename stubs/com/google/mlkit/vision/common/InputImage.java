// Stand-in for ML Kit's com.google.mlkit.vision.common.InputImage: an image for a detector.
package com.google.mlkit.vision.common;

import android.media.Image;

public final class InputImage {

    private final Image mediaImage;

    private InputImage(Image mediaImage) {
        this.mediaImage = mediaImage;
    }

    /** A YUV_420_888 image, upright after turning it clockwise by rotationDegrees. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image);
    }

    public Image getMediaImage() {
        return mediaImage;
    }
}
