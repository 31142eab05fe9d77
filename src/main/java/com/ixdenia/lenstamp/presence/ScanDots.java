/*
 * The dots drawn on a keyframe snapshot: how many, how large, and in which colour. The colour is
 * PointRenderer's depth hue, so the dots on a snapshot match the live points.
 */
package com.ixdenia.lenstamp.presence;

final class ScanDots {
    private ScanDots() {}

    /** Most dots drawn on one snapshot. */
    static final int MAX_DOTS = 400;

    /** At most MAX_DOTS of the first n (x, y, depth) triples, evenly spread, tightly packed. */
    static float[] thin(float[] triples, int n) {
        int keep = Math.min(n, MAX_DOTS);
        float[] out = new float[keep * 3];
        for (int i = 0; i < keep; i++) {
            // (long) keeps i * n from overflowing; with n <= MAX_DOTS every triple is kept.
            System.arraycopy(triples, (int) ((long) i * n / keep) * 3, out, i * 3, 3);
        }
        return out;
    }

    /** Dot radius in pixels for a bitmap of this size: a 480-pixel short edge gives 4. */
    static float radius(int width, int height) {
        return Math.max(2f, Math.min(width, height) / 120f);
    }

    /** Opaque ARGB of PointRenderer's shader for this depth in metres. */
    static int color(float depth) {
        float hue = 220f * Math.max(0f, Math.min(1f, (depth - 1f) / 4f));
        return 0xFF000000 | channel(0, hue) << 16 | channel(8, hue) << 8 | channel(4, hue);
    }

    private static int channel(float n, float hue) {
        float k = (n + hue / 30f) % 12f;
        float c = 0.5f - 0.425f * Math.max(-1f, Math.min(3f - Math.abs(k - 6f), 1f));
        return Math.round(c * 255f);
    }
}
