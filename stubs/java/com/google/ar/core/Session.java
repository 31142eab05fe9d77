/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * An AR session over the scene file: each update() is the next frame along the camera path.
 * Without a readable scene the phone counts as unsupported and no session can be created.
 */
package com.google.ar.core;

import android.content.Context;

import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableException;

public class Session {
    final Scene scene;
    final Plane[] planes;
    private Config config;
    private boolean resumed;
    private int frames;
    private TrackingState tracking = TrackingState.PAUSED;
    /** View size and rotation from setDisplayGeometry; the upright image size until then. */
    int viewWidth, viewHeight, displayRotation;

    public Session(Context context) throws UnavailableException {
        scene = Scene.load();
        if (scene == null) throw new UnavailableException("this phone has no AR (no readable scene)");
        config = new Config(this);
        viewWidth = scene.height;
        viewHeight = scene.width;
        planes = new Plane[scene.planes.length];
        for (int i = 0; i < planes.length; i++) {
            float[] p = scene.planes[i];
            float[] n = normalize(new float[] {p[3], p[4], p[5]});
            // Any direction across the normal serves as the square's X axis.
            float[] ref = Math.abs(n[0]) < 0.9f ? new float[] {1, 0, 0} : new float[] {0, 0, 1};
            float d = ref[0] * n[0] + ref[1] * n[1] + ref[2] * n[2];
            float[] x = normalize(new float[] {ref[0] - d * n[0], ref[1] - d * n[1], ref[2] - d * n[2]});
            float[] z = {x[1] * n[2] - x[2] * n[1], x[2] * n[0] - x[0] * n[2], x[0] * n[1] - x[1] * n[0]};
            planes[i] = new Plane(this, new Pose(new float[] {p[0], p[1], p[2]},
                    new float[] {x[0], x[1], x[2], n[0], n[1], n[2], z[0], z[1], z[2]}), p[6]);
        }
    }

    public boolean isDepthModeSupported(Config.DepthMode mode) {
        return mode == Config.DepthMode.DISABLED || scene.depth;
    }

    public void configure(Config config) {
        this.config = config;
    }

    Config config() {
        return config;
    }

    public void resume() throws CameraNotAvailableException {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void close() {
        resumed = false;
    }

    /** The stand-in has no camera stream to bind to the texture. */
    public void setCameraTextureName(int textureId) {
    }

    public void setDisplayGeometry(int rotation, int width, int height) {
        displayRotation = rotation;
        viewWidth = width;
        viewHeight = height;
    }

    public Frame update() throws CameraNotAvailableException {
        if (!resumed) throw new IllegalStateException("session is paused");
        Frame frame = new Frame(this, frames++);
        tracking = frame.getCamera().getTrackingState();
        return frame;
    }

    TrackingState trackingState() {
        return tracking;
    }

    private static float[] normalize(float[] v) {
        float n = (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        return new float[] {v[0] / n, v[1] / n, v[2] / n};
    }
}
