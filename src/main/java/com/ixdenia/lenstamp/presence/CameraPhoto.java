/*
 * Prepares a camera frame for sending. copy() flattens the Image's planes into an NV21 array that
 * no longer depends on the Image. encode() compresses that array to JPEG and may shrink it.
 * describe() then builds the matching calibration JSON from the Shot's scale. base64 and floats
 * format the blob and the numeric arrays, and the three main steps run in that order, each feeding
 * the next.
 */
package com.ixdenia.lenstamp.presence;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.media.Image;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a camera YUV {@link Image} into a size-capped JPEG plus calibration JSON.
 */
final class CameraPhoto {
    private CameraPhoto() {}

    /** Longest photo edge. */
    static final int MAX_EDGE = 1280;
    static final int QUALITY = 80;

    /** The photo as encoded, with the scale that maps frame-space calibration onto it. */
    static final class Shot {
        final byte[] jpeg;   // encoded JPEG
        final int width;     // shown size
        final int height;
        final float scale;   // shown width / native width

        Shot(byte[] jpeg, int width, int height, float scale) {
            this.jpeg = jpeg;
            this.width = width;
            this.height = height;
            this.scale = scale;
        }
    }

    /** A copied frame: tightly-packed NV21 + its native size. */
    static final class Raw {
        final byte[] nv21;
        final int width;
        final int height;

        Raw(byte[] nv21, int width, int height) {
            this.nv21 = nv21;
            this.width = width;
            this.height = height;
        }
    }

    /** Copies the frame's YUV planes into tightly-packed NV21. */
    static Raw copy(Image img) {
        int w = img.getWidth();
        int h = img.getHeight();
        // NV21 holds a full-size Y plane followed by half-size interleaved chroma: w*h +
        // 2*(w/2)*(h/2) bytes. For example, 640x480 needs 460800 bytes.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Image.Plane yPlane = img.getPlanes()[0];
        Image.Plane uPlane = img.getPlanes()[1];
        Image.Plane vPlane = img.getPlanes()[2];
        // Y — row-strided
        ByteBuffer yBuf = yPlane.getBuffer();
        for (int r = 0; r < h; r++) {
            ((Buffer) yBuf).position(r * yPlane.getRowStride());
            yBuf.get(nv21, r * w, w);
        }
        // VU interleaved (NV21 is V,U) at half resolution
        ByteBuffer uBuf = uPlane.getBuffer();
        ByteBuffer vBuf = vPlane.getBuffer();
        int idx = w * h;
        for (int r = 0; r < h / 2; r++) {
            for (int c = 0; c < w / 2; c++) {
                // Absolute gets ignore the buffer position. Row and pixel strides cover both
                // planar and interleaved chroma layouts.
                int uo = r * uPlane.getRowStride() + c * uPlane.getPixelStride();
                int vo = r * vPlane.getRowStride() + c * vPlane.getPixelStride();
                nv21[idx++] = vBuf.get(vo);
                nv21[idx++] = uBuf.get(uo);
            }
        }
        return new Raw(nv21, w, h);
    }

    /**
     * Encodes the frame to JPEG via YuvImage, decoding and re-encoding downscaled only when the
     * long edge is at least twice {@code maxEdge}.
     */
    static Shot encode(Raw raw, int maxEdge, int quality) {
        int fw = raw.width;
        int fh = raw.height;
        ByteArrayOutputStream jpegOut = new ByteArrayOutputStream();
        // The first pass always encodes at quality 90 and native size. The quality argument only
        // applies to a downscaled re-encode.
        new YuvImage(raw.nv21, ImageFormat.NV21, fw, fh, null)
                .compressToJpeg(new Rect(0, 0, fw, fh), 90, jpegOut);
        byte[] jpeg = jpegOut.toByteArray();
        // Largest power-of-two subsampling that still leaves the long edge >= maxEdge; without
        // subsampling the first JPEG is kept as is.
        int longEdge = Math.max(fw, fh);
        // Example with maxEdge 1280 and a long edge of 4000: 4000/2 = 2000 >= 1280 gives sample 2,
        // then 4000/4 = 1000 < 1280 stops the loop. A 2000-px frame keeps sample 1 and the first
        // JPEG.
        int sample = 1;
        while (longEdge / (sample * 2) >= maxEdge) sample *= 2;
        int shownW = fw;
        int shownH = fh;
        float outScale = 1f;
        if (sample > 1) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
            Bitmap bmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length, opts);
            // If decoding fails, the native JPEG is returned with scale 1, so the size and scale
            // still describe what was sent.
            if (bmp != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
                jpeg = out.toByteArray();
                // The scale is taken from the decoded width rather than 1/sample, so any rounding
                // in the decoder's output size carries into the calibration.
                outScale = (float) bmp.getWidth() / fw; // effective shown/native after subsampling
                shownW = bmp.getWidth();
                shownH = bmp.getHeight();
                bmp.recycle();
            }
        }
        return new Shot(jpeg, shownW, shownH, outScale);
    }

    /** Calibration JSON with the intrinsics scaled to the shown photo. */
    static JSONObject describe(Shot shot, float[] fNative, float[] cNative, float[] pose, int rotDeg)
            throws JSONException {
        JSONObject json = new JSONObject();
        json.put("width", shot.width);
        json.put("height", shot.height);
        // Focal lengths and the principal point are in pixels, so they shrink linearly with the
        // image. For example, fx 3000 at scale 0.5 becomes 1500.
        json.put("fx", fNative[0] * shot.scale);
        json.put("fy", fNative[1] * shot.scale);
        json.put("cx", cNative[0] * shot.scale);
        json.put("cy", cNative[1] * shot.scale);
        // Pose values are passed through unscaled, rounded to 6 places.
        json.put("pose", floats(pose, 1f, 6));
        json.put("rotationDeg", rotDeg);
        return json;
    }

    /** Base64 (no-wrap) of a byte blob. */
    static String base64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /** JSON array of floats times {@code factor}, rounded to {@code decimals} places. */
    static JSONArray floats(float[] values, float factor, int decimals) throws JSONException {
        JSONArray arr = new JSONArray();
        // Each value is scaled first, then rounded and stored as a double.
        for (float v : values) arr.put(round(v * factor, decimals));
        return arr;
    }

    static double round(double v, int decimals) {
        double p = Math.pow(10, decimals);
        // Example: 1.2345678 with 6 decimals gives round(1234567.8) / 1e6 = 1.234568.
        return Math.round(v * p) / p;
    }
}
