/*
 * Pure compass helpers with no Android dependency. They cover turning a rotation matrix into a
 * bearing, smoothing bearings across the 0/360 seam, naming the nearest cardinal point, and
 * formatting coordinates and GPS accuracy as text. normalize underlies all of the angle helpers.
 */
package com.ixdenia.lenstamp.presence;

import java.util.Locale;

/**
 * Android-free compass math. Headings are degrees measured clockwise from north
 * (0 = N, 90 = E).
 */
final class Compass {
    private Compass() {}

    /** Below this horizontal length the camera axis counts as vertical. */
    private static final float MIN_HORIZONTAL = 0.15f;

    private static final String[] POINTS =
            {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /**
     * The direction the back camera points (the device's -Z axis), as a compass bearing
     * in [0, 360).
     *
     * @param R rotation matrix, flat 3x3 row-major
     */
    static float heading(float[] R) {
        // With R mapping device axes onto east/north/up world axes, R[2] and R[5] are the east and
        // north parts of device Z. Negating them gives where the back camera faces.
        float easting = -R[2];
        float northing = -R[5];
        if (Math.hypot(easting, northing) < MIN_HORIZONTAL) {
            // Camera axis near vertical: use the device's top edge instead.
            easting = R[1];
            northing = R[4];
        }
        // atan2(east, north) measures clockwise from north. For example, pure east (1, 0) gives
        // 90.
        float deg = (float) Math.toDegrees(Math.atan2(easting, northing));
        return normalize(deg);
    }

    /**
     * One exponential-moving-average step over compass bearings on the short arc: returns
     * {@code prev} nudged alpha of the way toward {@code next}. A first value (prev NaN)
     * passes through normalized.
     */
    static float smooth(float prev, float next, float alpha) {
        // Short-arc example with prev 350, next 10 and alpha 0.5: ((-340 % 360) + 540) % 360 - 180
        // = 20. That gives 350 + 10 = 360, which normalizes to 0.
        if (Float.isNaN(prev)) return normalize(next);
        // Shortest signed turn from prev to next, in [-180, 180).
        return normalize(prev + alpha * ((((next - prev) % 360f) + 540f) % 360f - 180f));
    }

    /** Cardinal N/NE/E/.../NW point for a heading. */
    static String point(float deg) {
        // Rounds to the nearest 45-degree sector. For example, 350 gives round(7.78) = 8, and % 8
        // wraps it to N.
        int i = Math.round(normalize(deg) / 45f) % 8;
        return POINTS[i];
    }

    /** Latitude and longitude with hemisphere letters, fixed 5-place precision. */
    static String coordinates(double lat, double lon) {
        return String.format(Locale.US, "%.5f\u00b0 %s  %.5f\u00b0 %s",
                Math.abs(lat), lat < 0 ? "S" : "N",
                Math.abs(lon), lon < 0 ? "W" : "E");
    }

    /** GPS horizontal accuracy in feet. */
    static String accuracy(float meters) {
        float feet = meters * 3.28084f;
        return String.format(Locale.US, "\u00b1%d ft", Math.round(feet));
    }

    static float normalize(float deg) {
        // Java's % keeps the dividend's sign, so -30 stays -30 here and is then shifted to 330.
        float d = deg % 360f;
        return d < 0 ? d + 360f : d;
    }
}
