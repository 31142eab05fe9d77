/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * Frame n of the scene, at n x frameMs along the camera path: its camera, its hits on the scene
 * planes, the camera image, the feature points in view and the depth maps, all computed from
 * the scene. View pixels relate to image pixels as ARCore shows the image: turned upright and
 * scaled to fill the view, centred.
 */
package com.google.ar.core;

import android.graphics.ImageFormat;
import android.media.Image;

import com.google.ar.core.exceptions.NotYetAvailableException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Frame {
    /** Timestamps start above zero, as a device's do. */
    private static final long FIRST_NS = 1_000_000_000L;

    final Session session;
    final long ms;
    final boolean tracking;
    final Pose display;
    private final Camera camera = new Camera(this);
    /** The depth map in millimetres, made once for the depth, raw depth and confidence images. */
    private int[] depthMm;

    Frame(Session session, int index) {
        this.session = session;
        ms = index * session.scene.frameMs;
        tracking = session.scene.tracking(ms);
        display = session.scene.displayPose(ms);
    }

    public Camera getCamera() {
        return camera;
    }

    public long getTimestamp() {
        return FIRST_NS + ms * 1_000_000L;
    }

    /** Upright view-pixel intrinsics {fx, fy, cx, cy} of the sensor image shown in the view. */
    float[] viewIntrinsics() {
        Scene s = session.scene;
        float scale = scale();
        return new float[] {s.fy * scale, s.fx * scale,
                (s.height / 2f - s.cy) * scale + session.viewWidth / 2f,
                (s.cx - s.width / 2f) * scale + session.viewHeight / 2f};
    }

    private float scale() {
        Scene s = session.scene;
        return Math.max((float) session.viewWidth / s.height, (float) session.viewHeight / s.width);
    }

    public List<HitResult> hitTest(float x, float y) {
        List<HitResult> hits = new ArrayList<>();
        if (!tracking) return hits;
        float[] k = viewIntrinsics();
        float[] dir = display.rotateVector(new float[] {(x - k[2]) / k[0], (k[3] - y) / k[1], -1f});
        float length = (float) Math.sqrt(dir[0] * dir[0] + dir[1] * dir[1] + dir[2] * dir[2]);
        float[] origin = display.getTranslation();
        for (Plane plane : session.planes) {
            float t = plane.intersect(origin, dir);
            if (Float.isNaN(t)) continue;
            float[] at = {origin[0] + t * dir[0], origin[1] + t * dir[1], origin[2] + t * dir[2]};
            hits.add(new HitResult(session, plane, plane.poseAt(at), t * length));
        }
        hits.sort((a, b) -> Float.compare(a.getDistance(), b.getDistance()));
        return hits;
    }

    public Image acquireCameraImage() throws NotYetAvailableException {
        Scene s = session.scene;
        return new SceneImage(ImageFormat.YUV_420_888, s.width, s.height, getTimestamp(), 1, s.y, s.u, s.v);
    }

    /** The scene points in front of the camera and inside the image; id = index in the scene. */
    public PointCloud acquirePointCloud() {
        Scene s = session.scene;
        Pose toCamera = camera.getPose().inverse();
        float[] xyzc = new float[s.points.length * 4];
        int[] ids = new int[s.points.length];
        int n = 0;
        for (int i = 0; tracking && i < s.points.length; i++) {
            float[] local = toCamera.transformPoint(s.points[i]);
            float depth = -local[2];
            if (depth <= 0f) continue;
            float u = s.fx * local[0] / depth + s.cx, v = s.cy - s.fy * local[1] / depth;
            if (u < 0 || u >= s.width || v < 0 || v >= s.height) continue;
            System.arraycopy(s.points[i], 0, xyzc, n * 4, 3);
            xyzc[n * 4 + 3] = 1f;
            ids[n++] = i;
        }
        return new PointCloud(Arrays.copyOf(xyzc, n * 4), Arrays.copyOf(ids, n));
    }

    public Image acquireDepthImage16Bits() throws NotYetAvailableException {
        return depthImage(false);
    }

    public Image acquireRawDepthImage16Bits() throws NotYetAvailableException {
        return depthImage(false);
    }

    public Image acquireRawDepthConfidenceImage() throws NotYetAvailableException {
        return depthImage(true);
    }

    /**
     * DEPTH16 at a quarter of the image size: millimetres to the nearest plane along each
     * pixel's ray, 0 where none; or its confidence, 255 where there is depth.
     */
    private Image depthImage(boolean confidence) throws NotYetAvailableException {
        Scene s = session.scene;
        if (!s.depth || session.config().getDepthMode() == Config.DepthMode.DISABLED) {
            throw new IllegalStateException("depth is not enabled");
        }
        if (!tracking) throw new NotYetAvailableException("no depth while not tracking");
        int w = s.width / 4, h = s.height / 4;
        if (depthMm == null) depthMm = depthMap(w, h);
        byte[] out = new byte[w * h * (confidence ? 1 : 2)];
        for (int o = 0; o < depthMm.length; o++) {
            if (confidence) {
                out[o] = (byte) (depthMm[o] > 0 ? 255 : 0);
            } else {
                out[o * 2] = (byte) depthMm[o];
                out[o * 2 + 1] = (byte) (depthMm[o] >> 8);
            }
        }
        return confidence
                ? new SceneImage(ImageFormat.Y8, w, h, getTimestamp(), 1, out)
                : new SceneImage(ImageFormat.DEPTH16, w, h, getTimestamp(), 2, out);
    }

    private int[] depthMap(int w, int h) {
        Scene s = session.scene;
        int[] mm = new int[w * h];
        Pose sensor = camera.getPose();
        float[] origin = sensor.getTranslation();
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                float u = (col + 0.5f) * 4, v = (row + 0.5f) * 4;
                // A camera-space ray with z = -1, so its parameter at a hit is the depth.
                float[] dir = sensor.rotateVector(new float[] {(u - s.cx) / s.fx, -(v - s.cy) / s.fy, -1f});
                float nearest = Float.MAX_VALUE;
                for (Plane plane : session.planes) {
                    float t = plane.intersect(origin, dir);
                    if (!Float.isNaN(t)) nearest = Math.min(nearest, t);
                }
                mm[row * w + col] = nearest == Float.MAX_VALUE ? 0 : Math.min(65535, Math.round(nearest * 1000f));
            }
        }
        return mm;
    }

    public void transformCoordinates2d(Coordinates2d inputType, float[] in,
                                       Coordinates2d outputType, float[] out) {
        Scene s = session.scene;
        float vw = session.viewWidth, vh = session.viewHeight, scale = scale();
        for (int i = 0; i + 1 < in.length; i += 2) {
            float x = in[i], y = in[i + 1];
            // To view pixels first.
            switch (inputType) {
                case OPENGL_NORMALIZED_DEVICE_COORDINATES:
                    x = (in[i] + 1f) / 2f * vw;
                    y = (1f - in[i + 1]) / 2f * vh;
                    break;
                case TEXTURE_NORMALIZED:
                case IMAGE_PIXELS:
                    float u = inputType == Coordinates2d.IMAGE_PIXELS ? in[i] : in[i] * s.width;
                    float v = inputType == Coordinates2d.IMAGE_PIXELS ? in[i + 1] : in[i + 1] * s.height;
                    // Turned 90 degrees clockwise to stand upright: (u, v) -> (height - v, u).
                    x = (s.height - v - s.height / 2f) * scale + vw / 2f;
                    y = (u - s.width / 2f) * scale + vh / 2f;
                    break;
                default:
                    break;
            }
            // Then on to the output type.
            switch (outputType) {
                case OPENGL_NORMALIZED_DEVICE_COORDINATES:
                    out[i] = x / vw * 2f - 1f;
                    out[i + 1] = 1f - y / vh * 2f;
                    break;
                case TEXTURE_NORMALIZED:
                case IMAGE_PIXELS:
                    float u = (y - vh / 2f) / scale + s.width / 2f;
                    float v = s.height - ((x - vw / 2f) / scale + s.height / 2f);
                    boolean pixels = outputType == Coordinates2d.IMAGE_PIXELS;
                    out[i] = pixels ? u : u / s.width;
                    out[i + 1] = pixels ? v : v / s.height;
                    break;
                default:
                    out[i] = x;
                    out[i + 1] = y;
                    break;
            }
        }
    }
}
