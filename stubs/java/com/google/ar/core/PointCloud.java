/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * The feature points that one frame sees: x, y, z, confidence per point, ids alongside.
 */
package com.google.ar.core;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

public class PointCloud implements AutoCloseable {
    private final FloatBuffer points;
    private final IntBuffer ids;

    PointCloud(float[] points, int[] ids) {
        this.points = FloatBuffer.wrap(points);
        this.ids = IntBuffer.wrap(ids);
    }

    public FloatBuffer getPoints() {
        return points;
    }

    public IntBuffer getIds() {
        return ids;
    }

    @Override
    public void close() {
    }
}
