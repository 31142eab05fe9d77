/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * The scene file (system property arcore.scene) that drives the stand-in: the landscape camera
 * image and its intrinsics, the camera path, tracking losses, planes, feature points and whether
 * the phone has depth. World in metres, y up; yaw 0 looks along -z and turns right, pitch looks
 * up. The display camera stands upright in portrait; the sensor camera is turned against it so
 * that its image must be turned 90 degrees clockwise to stand upright.
 */
package com.google.ar.core;

import android.graphics.Color;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Scene {
    /** The sensor camera's axes in the display camera's frame: X = -display Y, Y = display X. */
    private static final float[] SENSOR_IN_DISPLAY = {0, -1, 0, 1, 0, 0, 0, 0, 1};

    final long frameMs;
    final int width, height;
    final float fx, fy, cx, cy;
    final boolean depth;
    final float[][] points;
    final float[][] planes;      // centre xyz, normal xyz, size
    private final double[][] path; // ms, x, y, z, yaw, pitch
    private final long[][] lost;
    /** The camera image, planar YUV 4:2:0. */
    final byte[] y, u, v;

    private Scene(JSONObject json) throws JSONException {
        frameMs = json.optLong("frameMs", 33);
        JSONObject image = json.getJSONObject("image");
        width = image.getInt("width");
        height = image.getInt("height");
        fx = (float) image.getDouble("fx");
        fy = (float) image.getDouble("fy");
        cx = (float) image.getDouble("cx");
        cy = (float) image.getDouble("cy");
        depth = json.optBoolean("depth");
        points = floats(json.optJSONArray("points"));
        JSONArray ps = json.optJSONArray("planes");
        planes = new float[ps == null ? 0 : ps.length()][];
        for (int i = 0; i < planes.length; i++) {
            JSONObject p = ps.getJSONObject(i);
            float[] c = floats(p.getJSONArray("center"))[0], n = floats(p.getJSONArray("normal"))[0];
            planes[i] = new float[] {c[0], c[1], c[2], n[0], n[1], n[2], (float) p.getDouble("size")};
        }
        JSONArray pa = json.getJSONArray("path");
        path = new double[pa.length()][];
        for (int i = 0; i < path.length; i++) {
            JSONObject e = pa.getJSONObject(i);
            JSONArray pos = e.getJSONArray("position");
            path[i] = new double[] {e.getDouble("ms"), pos.getDouble(0), pos.getDouble(1), pos.getDouble(2),
                    e.optDouble("yaw", 0), e.optDouble("pitch", 0)};
        }
        JSONArray lo = json.optJSONArray("lost");
        lost = new long[lo == null ? 0 : lo.length()][];
        for (int i = 0; i < lost.length; i++) {
            lost[i] = new long[] {lo.getJSONArray(i).getLong(0), lo.getJSONArray(i).getLong(1)};
        }
        y = new byte[width * height];
        u = new byte[(width / 2) * (height / 2)];
        v = new byte[u.length];
        paint(image);
    }

    /** The scene named by the system property arcore.scene, or null when it can't be read. */
    static Scene load() {
        String file = System.getProperty("arcore.scene");
        if (file == null || file.isEmpty()) return null;
        try {
            return new Scene(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
        } catch (IOException | JSONException | RuntimeException e) {
            return null;
        }
    }

    boolean tracking(double ms) {
        for (long[] range : lost) if (ms >= range[0] && ms <= range[1]) return false;
        return true;
    }

    /** The upright display camera at this time along the path. */
    Pose displayPose(double ms) {
        double[] a = path[0], b = path[0];
        for (double[] e : path) {
            if (e[0] <= ms) a = e;
            b = e;
            if (e[0] >= ms) break;
        }
        double f = b[0] > a[0] ? (ms - a[0]) / (b[0] - a[0]) : 0;
        double[] at = new double[6];
        for (int i = 1; i < 6; i++) at[i] = a[i] + (b[i] - a[i]) * Math.min(1, Math.max(0, f));
        float yaw = (float) Math.toRadians(-at[4]), pitch = (float) Math.toRadians(at[5]);
        float cy = (float) Math.cos(yaw), sy = (float) Math.sin(yaw);
        float cp = (float) Math.cos(pitch), sp = (float) Math.sin(pitch);
        float[] turn = {cy, 0, -sy, 0, 1, 0, sy, 0, cy};
        float[] tilt = {1, 0, 0, 0, cp, sp, 0, -sp, cp};
        return new Pose(new float[] {(float) at[1], (float) at[2], (float) at[3]}, turn).rotatedBy(tilt);
    }

    /** The sensor camera (Camera.getPose) that goes with a display camera. */
    static Pose sensorPose(Pose display) {
        return display.rotatedBy(SENSOR_IN_DISPLAY);
    }

    private void paint(JSONObject image) throws JSONException {
        int[] rgb = new int[width * height];
        java.util.Arrays.fill(rgb, Color.parseColor(image.optString("background", "#808080")));
        JSONArray rects = image.optJSONArray("rects");
        for (int i = 0; rects != null && i < rects.length(); i++) {
            JSONArray box = rects.getJSONObject(i).getJSONArray("box");
            int color = Color.parseColor(rects.getJSONObject(i).getString("color"));
            for (int row = Math.max(0, box.getInt(1)); row < Math.min(height, box.getInt(3)); row++) {
                for (int col = Math.max(0, box.getInt(0)); col < Math.min(width, box.getInt(2)); col++) {
                    rgb[row * width + col] = color;
                }
            }
        }
        // BT.601 limited range; chroma from the top-left pixel of each 2x2 block.
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = rgb[row * width + col];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                y[row * width + col] = (byte) Math.round(16 + 0.257 * r + 0.504 * g + 0.098 * b);
                if (row % 2 == 0 && col % 2 == 0 && row / 2 < height / 2 && col / 2 < width / 2) {
                    int o = (row / 2) * (width / 2) + col / 2;
                    u[o] = (byte) Math.round(128 - 0.148 * r - 0.291 * g + 0.439 * b);
                    v[o] = (byte) Math.round(128 + 0.439 * r - 0.368 * g - 0.071 * b);
                }
            }
        }
    }

    private static float[][] floats(JSONArray array) throws JSONException {
        if (array == null) return new float[0][];
        boolean flat = array.length() > 0 && !(array.get(0) instanceof JSONArray);
        JSONArray rows = flat ? new JSONArray().put(array) : array;
        float[][] out = new float[rows.length()][];
        for (int i = 0; i < out.length; i++) {
            JSONArray row = rows.getJSONArray(i);
            out[i] = new float[row.length()];
            for (int j = 0; j < row.length(); j++) out[i][j] = (float) row.getDouble(j);
        }
        return out;
    }
}
