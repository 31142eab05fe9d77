/*
 * Stand-in for MediaPipe's object detector and its EfficientDet model (not served here).
 * An image handed to the detector: here, a wrapped Bitmap.
 */
package com.google.mediapipe.framework.image;

import android.graphics.Bitmap;

public class MPImage {
    private final Bitmap bitmap;

    MPImage(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** The stand-in detector reads the pixels from here. */
    public Bitmap bitmap() {
        return bitmap;
    }
}
