/*
 * Stand-in for the phone's native JPEG encoder: Robolectric has no code for
 * YuvImage.compressToJpeg. This shadow does that work for real: the NV21 pixels of the given
 * rectangle to ARGB (BT.601), then Bitmap.compress(JPEG, quality) into the stream.
 */
package com.ixdenia.lenstamp.shadows;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Encodes the NV21 pixels of a rectangle as a JPEG in plain Java, so Robolectric tests can run
 * this call.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage real;

    @Implementation
    protected boolean compressToJpeg(Rect rectangle, int quality, OutputStream stream) {
        // Unlike Android, which throws for a rectangle outside the image or a quality outside
        // 0..100, this stub checks neither, and it steps rows by the width rather than the
        // strides.
        byte[] nv21 = real.getYuvData();
        int width = real.getWidth();
        int height = real.getHeight();
        int[] argb = new int[rectangle.width() * rectangle.height()];
        for (int row = rectangle.top; row < rectangle.bottom; row++) {
            for (int col = rectangle.left; col < rectangle.right; col++) {
                int y = Math.max(0, (nv21[row * width + col] & 0xff) - 16);
                int vu = width * height + (row / 2) * width + (col / 2) * 2;
                int v = (nv21[vu] & 0xff) - 128;
                int u = (nv21[vu + 1] & 0xff) - 128;
                int r = clamp(1.164 * y + 1.596 * v);
                int g = clamp(1.164 * y - 0.813 * v - 0.391 * u);
                int b = clamp(1.164 * y + 2.018 * u);
                argb[(row - rectangle.top) * rectangle.width() + col - rectangle.left] =
                        0xff000000 | r << 16 | g << 8 | b;
            }
        }
        return Bitmap.createBitmap(argb, rectangle.width(), rectangle.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, Math.round(value)));
    }
}
