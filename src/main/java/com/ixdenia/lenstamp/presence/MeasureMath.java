/*
 * Turns measured lengths into label text and projects world segments into pixels, both for the
 * live view and for a saved photo. The formatters convert to inches once. They pick unit and
 * precision from the value as fixed rounds it, so the chosen range matches the printed digits.
 * segmentOnScreen chains transform, clipNear, toScreen and clipRect; projectLine works in double
 * through toCamera, cut, a pinhole model and turnPixel. Nothing holds state, and clip results go
 * into arrays the caller supplies.
 */
package com.ixdenia.lenstamp.presence;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Length formatting and projection arithmetic for the measuring overlay, kept free of ARCore
 * so it is plain arithmetic. Inches show two decimals below 1, one decimal below 10 and whole
 * inches from 10 up; from 24 inches on a length reads in feet. Each range is chosen on the
 * value rounded to that range's precision, so the printed figure always belongs to its range.
 */
final class MeasureMath {

    /**
     * Metres to inches; 0.6096 m gives 24.00 in, the point where formatLength switches to feet.
     */
    static final double IN_PER_M = 39.3701;

    /** Two points closer than this (metres) are too close to form a line. */
    static final double MIN_LINE_M = 0.01;

    /** Camera-space near plane (metres) for clipping on the screen. */
    static final float NEAR_M = 0.1f;

    /** Far distance in metres. */
    static final float FAR_M = 100f;

    /** Camera-space near plane (metres) for clipping lines projected into the photo. */
    static final double PHOTO_NEAR_M = 0.05;

    private MeasureMath() {
    }

    private static final double INCHES_PER_FOOT = 12;

    /** A length in inches, or in feet from 24 inches on. */
    static String formatLength(double metres) {
        double inches = metres * IN_PER_M;
        // The unit is chosen on whole inches: 23.6 in rounds to 24 and prints as 23.6 / 12 = "2.0
        // ft", while 23.4 in rounds to 23 and stays in inches.
        return Math.abs(rounded(inches, 0)) >= 24
                ? fixed(inches / INCHES_PER_FOOT, 1) + " ft" : inchesText(inches);
    }

    private static String inchesText(double inches) {
        // So 9.96 in, which would print as 10.0, gets no decimals and reads "10 in", and 0.996 in
        // reads "1.0 in" rather than "1.00 in".
        return fixed(inches, Math.abs(rounded(inches, 1)) >= 10 ? 0
                : Math.abs(rounded(inches, 2)) >= 1 ? 1 : 2) + " in";
    }

    /** A length in the unit decided by the caller: feet, or inches. */
    static String formatLengthIn(double metres, boolean feet) {
        double inches = metres * IN_PER_M;
        if (!feet) return inchesText(inches);
        double ft = inches / INCHES_PER_FOOT;
        // One decimal unless that would print 0.0: 0.06 ft reads "0.1 ft" but 0.04 ft reads "0.04
        // ft".
        return fixed(ft, Math.abs(rounded(ft, 1)) >= 0.1 ? 1 : 2) + " ft";
    }

    /**
     * Formats a group of lengths in one shared unit: the widest length decides whether the
     * whole group reads in feet or in inches.
     */
    static String[] formatLengths(double[] metres) {
        double widest = 0;
        for (double m : metres) widest = Math.max(widest, Math.abs(m));
        // An empty array stays in inches. For {0.5, 1.0} m the widest is 39.37 in, which reads in
        // feet, so 0.5 m is given as "1.6 ft" rather than "20 in".
        boolean feet = metres.length > 0 && formatLength(widest).endsWith(" ft");
        String[] out = new String[metres.length];
        for (int i = 0; i < out.length; i++) out[i] = formatLengthIn(metres[i], feet);
        return out;
    }

    /** The value as it reads when printed at the given precision. */
    private static double rounded(double value, int decimals) {
        return Double.parseDouble(fixed(value, decimals));
    }

    /** The value at exactly this many decimals, rounded half up. */
    static String fixed(double value, int decimals) {
        // new BigDecimal(double) keeps the exact binary value, so halves are judged on that value;
        // toPlainString never uses exponent notation.
        return new BigDecimal(value).setScale(decimals, RoundingMode.HALF_UP).toPlainString();
    }

    /** Whether two points are too close to form a line. */
    static boolean tooShort(float[] a, float[] b) {
        return distance(a, b) < MIN_LINE_M;
    }

    /** Euclidean distance in world-space metres. */
    static double distance(float[] a, float[] b) {
        double dx = b[0] - a[0];
        double dy = b[1] - a[1];
        double dz = b[2] - a[2];
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /** to[0..2] = m[16 col-major] * p[x, y, z] (w = 1). */
    static float[] transform(float[] m, float[] p) {
        // Only the top three rows are applied and there is no divide by w, so m must be an affine
        // transform.
        return new float[]{
                m[0] * p[0] + m[4] * p[1] + m[8] * p[2] + m[12],
                m[1] * p[0] + m[5] * p[1] + m[9] * p[2] + m[13],
                m[2] * p[0] + m[6] * p[1] + m[10] * p[2] + m[14]
        };
    }

    /**
     * Clips the camera-space segment a–b against the near plane (z = -near, ahead of the
     * eye), moving the endpoint that lies behind it onto the plane in place. Returns false
     * when the whole segment is behind.
     */
    static boolean clipNear(float[] a, float[] b, float near) {
        // The camera looks down -z: a point is in front only when its z is below -near, and one
        // exactly on the plane counts as behind.
        boolean aIn = a[2] < -near;
        boolean bIn = b[2] < -near;
        if (!aIn && !bIn) return false;
        if (aIn && bIn) return true;
        float[] out = aIn ? b : a;
        float[] in = aIn ? a : b;
        // One end is in and one is out, so the divisor is nonzero. With near 0.1, in z = -1 and
        // out z = 0.5: t = 0.9 / 1.5 = 0.6.
        float t = (-near - in[2]) / (out[2] - in[2]);
        out[0] = in[0] + (out[0] - in[0]) * t;
        out[1] = in[1] + (out[1] - in[1]) * t;
        out[2] = -near;
        return true;
    }

    /** Projects a camera-space point to view pixels (y down), writing nothing on failure. */
    static boolean toScreen(float[] proj, float[] p, int w, int h, float[] outXy) {
        float cx = proj[0] * p[0] + proj[4] * p[1] + proj[8] * p[2] + proj[12];
        float cy = proj[1] * p[0] + proj[5] * p[1] + proj[9] * p[2] + proj[13];
        float cw = proj[3] * p[0] + proj[7] * p[1] + proj[11] * p[2] + proj[15];
        // A non-positive clip w means the point is at or behind the eye, where the divide would
        // flip it.
        if (cw <= 0f) return false;
        // NDC -1..1 maps to 0..w; y is flipped so that +1 lands on the top row.
        outXy[0] = (cx / cw + 1f) / 2f * w;
        outXy[1] = (1f - cy / cw) / 2f * h;
        return true;
    }

    /**
     * Clips a screen-space segment to the given rectangle (Liang–Barsky), writing the clipped
     * endpoints to out. Returns false when no part of the segment lies inside.
     */
    static boolean clipRect(float x0, float y0, float x1, float y1,
                            float left, float top, float right, float bottom, float[] out) {
        float dx = x1 - x0;
        float dy = y1 - y0;
        float t0 = 0f;
        float t1 = 1f;
        // For each edge (left, right, top, bottom), p is the travel against that edge and q is how
        // far inside it the start lies.
        float[] p = {-dx, dx, -dy, dy};
        float[] q = {x0 - left, right - x0, y0 - top, bottom - y0};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0f) {
                if (q[i] < 0f) return false;
            } else {
                float r = q[i] / p[i];
                // Negative p enters across the edge and raises t0; positive p leaves and lowers
                // t1.
                if (p[i] < 0f) t0 = Math.max(t0, r);
                else t1 = Math.min(t1, r);
                if (t0 > t1) return false;
            }
        }
        // Example: (-10, 5) to (10, 5) in 0..20 by 0..10 gives t0 0.5 and t1 1, so out is (0, 5,
        // 10, 5).
        out[0] = x0 + t0 * dx;
        out[1] = y0 + t0 * dy;
        out[2] = x0 + t1 * dx;
        out[3] = y0 + t1 * dy;
        return true;
    }

    /** Projects a world-space segment and clips it to the view, or returns false if nothing of it shows. */
    static boolean segmentOnScreen(float[] view, float[] proj, float[] a, float[] b,
                                   int w, int h, float[] screenXy) {
        float[] pa = transform(view, a);
        float[] pb = transform(view, b);
        if (!clipNear(pa, pb, NEAR_M)) return false;
        float[] sa = new float[2];
        float[] sb = new float[2];
        if (!toScreen(proj, pa, w, h, sa) || !toScreen(proj, pb, w, h, sb)) return false;
        // The clip box reaches max(w, h) past each edge, which bounds far-off coordinates while
        // keeping the off-screen part of the line. For 1080 × 1920 it spans x -1920..3000.
        float m = Math.max(w, h);
        return clipRect(sa[0], sa[1], sb[0], sb[1], -m, -m, w + m, h + m, screenXy);
    }

    /**
     * Projects a world-space segment into photo pixels with the given pinhole intrinsics,
     * clipping it at PHOTO_NEAR_M in front of the camera and turning the result by the given
     * rotation. Writes x0, y0, x1, y1 to out; returns false when the whole segment lies behind
     * the near plane.
     */
    static boolean projectLine(float[] a, float[] b,
                               float[] view, double focalX, double focalY, double cx, double cy,
                               int width, int height, int rotationDegrees, double[] out) {
        double[] pa = toCamera(view, a);
        double[] pb = toCamera(view, b);
        double da = -pa[2];
        double db = -pb[2];
        // Depth is -z; when both ends are at or nearer than PHOTO_NEAR_M there is nothing to draw.
        if (da <= PHOTO_NEAR_M && db <= PHOTO_NEAR_M) return false;
        if (da <= PHOTO_NEAR_M) {
            pa = cut(pa, pb);
        } else if (db <= PHOTO_NEAR_M) {
            pb = cut(pb, pa);
        }
        // Pinhole model: focalX · X / depth + cx, with y negated to go from camera-up to
        // image-down. With focalX 1000, cx 2000 and X 0.5 at depth 2, the result is 2250.
        double[] pixA = turnPixel(
                focalX * (pa[0] / -pa[2]) + cx, focalY * (-pa[1] / -pa[2]) + cy, width, height, rotationDegrees);
        double[] pixB = turnPixel(
                focalX * (pb[0] / -pb[2]) + cx, focalY * (-pb[1] / -pb[2]) + cy, width, height, rotationDegrees);
        out[0] = pixA[0];
        out[1] = pixA[1];
        out[2] = pixB[0];
        out[3] = pixB[1];
        return true;
    }

    private static double[] toCamera(float[] view, float[] p) {
        // Subtracting the translation, then dotting with each rotation column, applies the inverse
        // of a rigid pose without inverting a matrix.
        double dx = p[0] - view[12];
        double dy = p[1] - view[13];
        double dz = p[2] - view[14];
        return new double[]{
                dx * view[0] + dy * view[1] + dz * view[2],
                dx * view[4] + dy * view[5] + dz * view[6],
                dx * view[8] + dy * view[9] + dz * view[10]
        };
    }

    // Moves the point behind the near plane along the segment onto the plane.
    private static double[] cut(double[] behind, double[] keep) {
        // t is the fraction of the way from behind to keep at which depth reaches PHOTO_NEAR_M;
        // depths 0 and 1.05 give t = 0.05 / 1.05.
        double t = (PHOTO_NEAR_M - -behind[2]) / (-keep[2] - -behind[2]);
        return new double[]{
                behind[0] + t * (keep[0] - behind[0]),
                behind[1] + t * (keep[1] - behind[1]),
                -PHOTO_NEAR_M
        };
    }

    /** Turns a pixel of a width × height image by the given rotation. */
    static double[] turnPixel(double hx, double hy, int width, int height, int rotationDegrees) {
        // Any other angle leaves the pixel as it is. At 90 the image becomes height wide: in a
        // 4000 × 3000 image, (0, 0) goes to (3000, 0).
        switch (rotationDegrees) {
            case 90:  return new double[]{ height - hy, hx };
            case 180: return new double[]{ width - hx, height - hy };
            case 270: return new double[]{ hy, width - hx };
            default:  return new double[]{ hx, hy };
        }
    }

    /** Whether a world point lies in front of the eye and inside the view; its pixels go to scratch. */
    static boolean pointOnScreen(float[] view, float[] proj, float[] p, int w, int h, float[] scratch) {
        float[] cam = transform(view, p);
        if (cam[2] >= -NEAR_M) return false;
        // Edges are inclusive, so x = w or y = h still counts as inside.
        return toScreen(proj, cam, w, h, scratch)
                && scratch[0] >= 0 && scratch[0] <= w
                && scratch[1] >= 0 && scratch[1] <= h;
    }
}
