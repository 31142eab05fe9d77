/*
 * Tracks a back-and-forth walk from a stream of poses. The first pose with a nonzero direction
 * fixes the axis and the origin, and each later pose is projected onto that axis. The step flips
 * between BACK and CLOSER as thresholds are crossed. After each update, callers read the step, the
 * stroke count and the progress through the getters.
 */
package com.ixdenia.lenstamp.presence;

/**
 * Guides a back-and-forth stroke: walk BACK a stroke length, then CLOSER to the start again.
 *
 * Movement is measured along the direction given with the first usable pose, from the
 * position at that moment. BACK ends once the phone is a full stroke behind the start;
 * CLOSER ends once it is back within a small tolerance of the start.
 */
final class BackForthGuide {

    /** Minimum stroke length in metres. */
    static final float MIN_STROKE_M = 0.15f;

    enum Step { BACK, CLOSER }

    private final float strokeM;    // length of one stroke
    private final float toleranceM; // how close counts as "back where I started"

    private Step step = Step.BACK;
    private int strokes;            // step flips, counted

    private float[] axis;            // unit direction captured at the start
    private float[] origin;          // position at the start
    private float forwardM;          // signed distance from the origin along the axis

    BackForthGuide(float strokeM) {
        this.strokeM = Math.max(MIN_STROKE_M, strokeM);
        // Tolerance scales with the clamped stroke. For example, a 0.10 m request becomes a 0.15 m
        // stroke with 0.0225 m tolerance.
        this.toleranceM = this.strokeM * 0.15f;
    }

    /**
     * Feed one pose ((x, y, z) position + (vx, vy, vz) direction, metres).
     * @return true exactly when the step flips.
     */
    boolean update(float[] position, float[] direction) {
        if (origin == null) {
            float vx = direction[0];
            float vy = direction[1];
            float vz = direction[2];
            float n = (float) Math.sqrt(vx * vx + vy * vy + vz * vz);
            // A zero-length direction cannot be normalized, so the session stays unstarted and the
            // next pose is tried instead.
            if (n < 1e-6f) return false;
            axis = new float[] { vx / n, vy / n, vz / n };
            origin = position.clone();
        }
        float dx = position[0] - origin[0];
        float dy = position[1] - origin[1];
        float dz = position[2] - origin[2];
        // Dot product with the unit axis. Moving against the axis gives negative values, so
        // walking BACK drives forwardM downward.
        forwardM = dx * axis[0] + dy * axis[1] + dz * axis[2];
        if (step == Step.BACK && forwardM <= -strokeM) {
            step = Step.CLOSER;
            strokes++;
            return true;
        }
        // This is hysteresis: CLOSER ends at -tolerance, well short of -stroke, so a flip cannot
        // flip straight back. With a 1 m stroke, BACK flips at -1 m and CLOSER flips at -0.15 m.
        if (step == Step.CLOSER && forwardM >= -toleranceM) {
            step = Step.BACK;
            strokes++;
            return true;
        }
        return false;
    }

    boolean started() { return origin != null; }

    Step step() { return step; }

    /** Completed legs (each BACK and each CLOSER counts once). */
    int strokes() { return strokes; }

    /** Signed metres along the capture axis from the session start. */
    float forwardM() { return forwardM; }

    /** 0 = at the starting spot, 1 = a full stroke back; clamped to [-0.1, 1.1]. */
    float position() {
        // Example with a 0.5 m stroke: forwardM -0.25 gives 0.5, while forwardM +0.2 gives -0.4,
        // which is clamped to -0.1.
        return Math.max(-0.10f, Math.min(1.10f, -forwardM / strokeM));
    }
}
