/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * A rigid transform: a translation and a rotation whose columns are the pose's X, Y and Z axes.
 */
package com.google.ar.core;

public class Pose {
    private final float[] t;
    /** Column-major 3x3: r[0..2] X axis, r[3..5] Y axis, r[6..8] Z axis. */
    private final float[] r;

    Pose(float[] translation, float[] rotation) {
        t = translation.clone();
        r = rotation.clone();
    }

    float[] rotation() {
        return r.clone();
    }

    public float[] getTranslation() {
        return t.clone();
    }

    public float[] getXAxis() {
        return new float[] {r[0], r[1], r[2]};
    }

    public float[] getYAxis() {
        return new float[] {r[3], r[4], r[5]};
    }

    public float[] getZAxis() {
        return new float[] {r[6], r[7], r[8]};
    }

    /** Rotates a direction by this pose, without the translation. */
    float[] rotateVector(float[] v) {
        return new float[] {
                r[0] * v[0] + r[3] * v[1] + r[6] * v[2],
                r[1] * v[0] + r[4] * v[1] + r[7] * v[2],
                r[2] * v[0] + r[5] * v[1] + r[8] * v[2]};
    }

    public float[] transformPoint(float[] p) {
        float[] v = rotateVector(p);
        return new float[] {v[0] + t[0], v[1] + t[1], v[2] + t[2]};
    }

    public Pose inverse() {
        float[] rt = {r[0], r[3], r[6], r[1], r[4], r[7], r[2], r[5], r[8]};
        Pose rotationOnly = new Pose(new float[3], rt);
        float[] back = rotationOnly.rotateVector(t);
        return new Pose(new float[] {-back[0], -back[1], -back[2]}, rt);
    }

    /** Column-major 4x4 matrix. */
    public void toMatrix(float[] dest, int offset) {
        for (int c = 0; c < 3; c++) {
            for (int i = 0; i < 3; i++) dest[offset + c * 4 + i] = r[c * 3 + i];
            dest[offset + c * 4 + 3] = 0f;
        }
        for (int i = 0; i < 3; i++) dest[offset + 12 + i] = t[i];
        dest[offset + 15] = 1f;
    }

    /** This pose's rotation followed by another rotation in its own frame. */
    Pose rotatedBy(float[] local) {
        float[] out = new float[9];
        for (int c = 0; c < 3; c++) {
            float[] col = rotateVector(new float[] {local[c * 3], local[c * 3 + 1], local[c * 3 + 2]});
            System.arraycopy(col, 0, out, c * 3, 3);
        }
        return new Pose(t, out);
    }
}
