/*
 * Collects one AR presence scan and turns it into a result JSON. The GL thread feeds onFrame once
 * per frame, which tracks the camera, keeps a deduplicated world point cloud and recounts the
 * points that project into the target box. On the first tracked frame and every fifteenth one
 * after it, onFrame captures a keyframe together with depth, heading and location. Each keyframe
 * also queues a dotted snapshot on a single background worker. Heading and location arrive from
 * other threads through volatile fields. Call freeze and lockLocation before buildResult:
 * buildResult shuts the snapshot worker down, so no later keyframe can add snapshots.
 */
package com.ixdenia.lenstamp.presence;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.Image;
import android.os.Build;
import android.util.Base64;

import com.google.ar.core.Camera;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.PointCloud;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.NotYetAvailableException;

import java.io.ByteArrayOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records one presence scan: frame intake, keyframe capture, snapshot selection,
 * depth/heading/location sampling and assembly of the result JSON.
 */
final class PresenceRecorder {

    /**
     * Default thresholds for the constructor; satisfied() needs every one of them to be met at the
     * same time as a keyframe and a passed class gate.
     */
    static final int DEFAULT_ENOUGH_POINTS = 60;
    static final float DEFAULT_ENOUGH_BASELINE_M = 0.35f;
    static final int DEFAULT_MIN_TRACKED_FRAMES = 45;
    /** Default reticle box as fractions of the view size. */
    static final float BOX_W = 0.80f, BOX_H = 0.45f;

    /**
     * Maps a point-cloud id to the latest world xyz seen for that id. A later frame overwrites the
     * entry for the same id, so the map grows only with new ids and is never cleared during a
     * scan.
     */
    private final Map<Integer, float[]>          points         = new HashMap<>();
    private final int    enoughPoints;
    private final float  enoughBaselineM;
    private final int    minTrackedFrames;
    /**
     * Read at keyframe time only; when false, readDepth is never called and the result has no
     * depth.
     */
    private boolean              depthEnabled;

    private TargetDetector               detector;
    private boolean          classRequired;
    private int              minClassFrames;
    private long             softGateAfterMs;
    /**
     * Latches true once the soft-gate timeout passes without enough detector frames, and it is
     * never reset.
     */
    private boolean          softGated;

    /**
     * NaN means no heading fix yet; headingNow returns null until setHeading writes a number.
     */
    private volatile float   headingDeg	  = Float.NaN;
    private volatile boolean headingTrue;
    private volatile float   headingAccuracyDeg = Float.NaN;
    /**
     * NaN means no location fix yet; setLocation writes it last, so a non-NaN latitude implies the
     * other location fields are already set.
     */
    private volatile double  latitude	  = Double.NaN;
    private volatile double  longitude;
    private volatile float   locationAccuracyM;
    private volatile long	 locationAtMs;

    /**
     * Tracked frames only; lostFrames counts untracked frames, but only after the first tracked
     * frame.
     */
    private int      frames;
    private int      lostFrames;
    private int      pointsInBox;
    /**
     * Largest straight-line distance from startPosition seen so far, so it never shrinks when the
     * camera moves back.
     */
    private float    baselineM;
    /**
     * Highest progress reported so far, which keeps progress() from moving backward.
     */
    private float    maxProgress;
    private long	 startNs;
    private float[]  startPosition;
    private float[]  cameraPosition;
    private float[]  cameraForward;
    /**
     * Once set, onFrame ignores every further frame.
     */
    private volatile boolean frozen;
    /**
     * Zero means no capture moment is pinned yet.
     */
    private volatile long	 capturedAtMs;

    // Latest keyframe and the sensor state when it was taken.
    private int	  imageRotationDeg = 90;
    /**
     * Replaced at each keyframe capture; a null value means no keyframe has succeeded yet.
     */
    private JSONObject       keyframe;
    private byte[]   keyframeJpeg;
    private JSONObject       keyframeDepth;
    private JSONObject       keyframeHeading;
    private JSONObject       keyframeLocation;
    private volatile long	 keyframeAtMs;
    /**
     * May be null while locationLocked is true, in which case buildResult omits location instead
     * of falling back to a live fix.
     */
    private volatile JSONObject   reviewedLocation;
    private volatile boolean 	  locationLocked;
    private JSONArray        keyframeDetectorBox;
    private float[]  targetBox;

    // A keyframe is captured on the first tracked frame and every this many tracked frames after.
    private static final int   KEYFRAME_EVERY_N_FRAMES = 15;
    // Longest keyframe edge in pixels.
    private static final int   KEYFRAME_MAX_EDGE  = 1280;
    /**
     * JPEG quality on the 0–100 scale used by CameraPhoto.encode.
     */
    private static final int   KEYFRAME_QUALITY   = 80;

    /** Snapshots kept before the list is thinned. */
    private static final int   SNAPSHOT_CANDIDATES = 48;
    /** Snapshots sent with the result. */
    private static final int   MAX_SNAPSHOTS	   = 12;
    /** Longest snapshot edge in pixels. */
    private static final int   SNAPSHOT_MAX_EDGE   = 640;
    private static final int   SNAPSHOT_QUALITY	   = 70;
    /**
     * A snapshot whose compressed JPEG exceeds this many bytes is discarded, not stored.
     */
    private static final int   SNAPSHOT_MAX_BYTES  = 145_000;
    /** World points sent with the result. */
    private static final int   MAX_POINTS = 4000;
    /**
     * Filled by the worker thread and read by snapshotsJson; every access synchronizes on the list
     * itself.
     */
    private final List<Snapshot> snapshots = new ArrayList<>();
    /** Single background thread that decodes and compresses snapshots. */
    private final ThreadPoolExecutor snapshotWorker = new ThreadPoolExecutor(1, 1, 2, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * One dotted snapshot JPEG, stamped with milliseconds since the first frame of the scan.
     */
    private static final class Snapshot {
        final long atMs;
        final byte[] jpeg;
        Snapshot(long atMs, byte[] jpeg) { this.atMs = atMs; this.jpeg = jpeg; }
    }

    PresenceRecorder(int enoughPoints, float enoughBaselineM, int minTrackedFrames) {
        // With a timeout on the core thread, the single worker thread exits after two idle seconds
        // and is started again for the next task.
        snapshotWorker.allowCoreThreadTimeOut(true);
        this.enoughPoints    = enoughPoints;
        this.enoughBaselineM = enoughBaselineM;
        this.minTrackedFrames = minTrackedFrames;
    }

    void setDepthEnabled(boolean enabled) { this.depthEnabled = enabled; }

    /** Enables detector class gating. A null detector only drives the soft gate. */
    void setDetector(TargetDetector detector, int minClassFrames, long softGateAfterMs) {
        // Gating turns on even for a null detector. framesSeen() is then 0, so only the soft gate
        // can open it.
        this.classRequired = true;
        this.detector = detector;
        this.minClassFrames = minClassFrames;
        this.softGateAfterMs = softGateAfterMs;
    }

    /**
     * Detector frames that counted toward the class gate; 0 without a detector.
     */
    private int framesSeen() { return detector != null ? detector.framesSeen() : 0; }

    void setImageRotation(int degrees) { this.imageRotationDeg = degrees; }

    /** May be called off the GL thread; the degrees are written last because they mark a fix as present. */
    void setHeading(float degrees, boolean trueNorth, float accuracyDeg) {
        headingTrue = trueNorth;
        headingAccuracyDeg = accuracyDeg;
        headingDeg = degrees;
    }

    /**
     * Like setHeading, latitude is written last because locationNow treats it as the marker that a
     * fix is present.
     */
    void setLocation(double lat, double lon, float accuracyM, long atMs) {
        longitude = lon;
        locationAccuracyM = accuracyM;
        locationAtMs = atMs;
        latitude = lat;
    }

    /** Detector box in camera image pixels (left, top, right, bottom); null uses the default reticle. */
    void setTargetBox(float[] imageBox) { targetBox = imageBox; }

    /** True once the class gate, if any, is passed or soft-gated. */
    boolean classReady() { return !classRequired || softGated || framesSeen() >= minClassFrames; }

    int pointsInBox() { return pointsInBox; }
    float baselineM() { return baselineM; }
    float enoughBaselineM() { return enoughBaselineM; }
    /** Live tracked-camera position/forward (world), or null before tracking. */
    float[] cameraPosition() { return cameraPosition; }
    float[] cameraForward() { return cameraForward; }
    boolean hasKeyframe() { return keyframe != null; }

    /**
     * All conditions must hold at once, including a non-null keyframe.
     */
    boolean satisfied() {
        return keyframe != null && frames >= minTrackedFrames
                && pointsInBox >= enoughPoints && baselineM >= enoughBaselineM && classReady();
    }

    /**
     * Progress follows the weaker of the two ratios. For example, 30 of 60 points gives 0.5 and a
     * 0.2 m of 0.35 m baseline gives about 0.57, so p is 0.5. The value stays capped at 0.99 until
     * satisfied() is true, and it is 0 while the class gate is closed.
     */
    float progress() {
        if (!classReady()) return 0f;
        float p = Math.min((float) pointsInBox / enoughPoints, baselineM / enoughBaselineM);
        maxProgress = Math.max(maxProgress, p);
        return satisfied() ? 1f : Math.min(0.99f, maxProgress);
    }

    /** Retained world points as packed xyz triples; returns how many fit. */
    int fillPoints(FloatBuffer out, int cap) {
        // Writes three floats per point in HashMap iteration order and stops after cap points, so
        // out needs room for 3 × cap floats.
        int n = 0;
        for (float[] p : points.values()) {
            if (n >= cap) break;
            out.put(p);
            n++;
        }
        return n;
    }

    /** Usable while at most 30% of frames since the first lock had no tracking. */
    boolean trackingUsable() {
        // For example, 70 tracked and 30 lost frames gives 30/100 = 0.30, which is usable; one
        // more lost frame gives 31/101 ≈ 0.307, which is not.
        return frames > 0 && (float) lostFrames / (frames + lostFrames) <= 0.30f;
    }

    /**
     * Stops recording and, if no capture moment is set yet, pins it to the keyframe's clock
     * (or the current time without a keyframe).
     */
    void freeze() {
        // A moment already set by setCapturedAt or useKeyframeTime is kept as it is.
        frozen = true;
        if (capturedAtMs == 0) capturedAtMs = keyframeAtMs != 0 ? keyframeAtMs : System.currentTimeMillis();
    }

    /** Pins the capture moment. */
    void setCapturedAt(long atMs) { capturedAtMs = atMs; }

    /** Sets the capture moment to the keyframe's clock, or the current time without a keyframe. */
    void useKeyframeTime() { capturedAtMs = keyframeAtMs != 0 ? keyframeAtMs : System.currentTimeMillis(); }

    /** Epoch ms of the capture moment; falls back to now while none is set. */
    long capturedAtMs() { return capturedAtMs != 0 ? capturedAtMs : System.currentTimeMillis(); }

    /** Review handle for the keyframe, or null without a complete one. */
    ReviewPanel.Photo reviewKeyframe() {
        // Reads both fields into locals once, so the null checks and the use below see the same
        // keyframe even if a new capture replaces the fields.
        JSONObject kf = keyframe;
        byte[] jpeg = keyframeJpeg;
        if (kf == null || jpeg == null) return null;
        JSONArray pose = kf.optJSONArray("pose");
        // The pose is the 16-value column-major matrix from Pose.toMatrix; any other length makes
        // the keyframe unusable for review.
        if (pose == null || pose.length() != 16) return null;
        float[] camToWorld = new float[16];
        for (int i = 0; i < camToWorld.length; i++) camToWorld[i] = (float) pose.optDouble(i);
        return new ReviewPanel.Photo(jpeg,
                kf.optInt("width"), kf.optInt("height"),
                kf.optDouble("fx"), kf.optDouble("fy"), kf.optDouble("cx"), kf.optDouble("cy"),
                camToWorld, kf.optInt("rotationDeg", imageRotationDeg));
    }

    /**
     * Locks the reported location to the keyframe's, or the current fix without one; returns
     * {lat, lon, accuracyM} or null when no location is known.
     */
    double[] lockLocation() {
        // Uses the keyframe's own fix first, so the location matches the photo instead of a later
        // position.
        JSONObject loc = keyframeLocation;
        if (loc == null) {
            // A JSONException from building the live fix is treated the same as having no fix.
            try { loc = locationNow(); } catch (JSONException impossible) { loc = null; }
        }
        // After this call buildResult reports this value, even when it is null, instead of
        // sampling again.
        reviewedLocation = loc;
        locationLocked = true;
        return loc != null
                ? new double[] { loc.optDouble("lat"), loc.optDouble("lon"), loc.optDouble("accuracyM") }
                : null;
    }

    int imageRotationDeg() { return imageRotationDeg; }

    // ── Frame intake ───────────────────────────────────────────────────────────────────────────

    /** Called on the GL thread once per frame; frame.transformCoordinates2d() must be valid here. */
    void onFrame(Frame frame, int previewWidth, int previewHeight) {
        // Returns before anything else, so a frozen recorder neither counts frames nor captures
        // keyframes.
        if (frozen) return;
        Camera camera = frame.getCamera();
        long now = frame.getTimestamp();
        // The first frame's timestamp is the zero for elapsedMs and for snapshot times, whether
        // that frame is tracked or not.
        if (startNs == 0) startNs = now;

        // Soft gate clock: counted from the first frame (scan start), not from tracking lock.
        if (classRequired && !softGated && framesSeen() < minClassFrames && elapsedMs(now) >= softGateAfterMs) {
            softGated = true;
        }

        if (camera.getTrackingState() != TrackingState.TRACKING) {
            // Frames before the first lock are not counted as lost, so a slow start does not lower
            // trackingUsable().
            if (frames > 0) lostFrames++;
            return;
        }
        frames++;

        Pose camPose = camera.getPose();
        float[] t = camPose.getTranslation();
        // The first tracked translation anchors the baseline.
        if (startPosition == null) startPosition = t;
        float dx = t[0] - startPosition[0], dy = t[1] - startPosition[1], dz = t[2] - startPosition[2];
        // For example, a move of (0.3, 0, 0.2) from the start gives sqrt(0.13) ≈ 0.36 m, which
        // passes the default 0.35 m.
        baselineM = Math.max(baselineM, (float) Math.sqrt(dx * dx + dy * dy + dz * dz));

        float[] forward = camPose.getZAxis();
        cameraPosition = t;
        // The ARCore camera looks down its negative Z axis, so negating the pose Z axis gives the
        // viewing direction.
        cameraForward = new float[] { -forward[0], -forward[1], -forward[2] };

        // Frame counts 1, 16, 31 and so on match, so a keyframe comes on the very first tracked
        // frame.
        if (frames % KEYFRAME_EVERY_N_FRAMES == 1) {
            captureKeyframe(frame, camera, camPose, previewWidth, previewHeight);
        }
        // Retain this frame's point cloud, deduplicated by point id.
        try (PointCloud cloud = frame.acquirePointCloud()) {
            FloatBuffer buffer = cloud.getPoints();
            IntBuffer ids = cloud.getIds();
            // ARCore packs each point as four floats, x, y, z and confidence, so the count is the
            // number of floats divided by four and the id index is i.
            int count = buffer.remaining() / 4;
            for (int i = 0; i < count; i++) {
                int o = i * 4;
                float x = buffer.get(o), y = buffer.get(o + 1), z = buffer.get(o + 2);
                if (Float.isNaN(x) || Float.isNaN(y) || Float.isNaN(z)) continue;
                points.put(ids.get(i), new float[] { x, y, z });
            }
        }
        // Recounted over every retained point each frame, not just this frame's points, against
        // the current camera and box.
        pointsInBox = countPointsInBox(camera, camPose, boxImagePixels(frame, previewWidth, previewHeight));
    }

    /** Box corners in camera image pixels: the detector box, or the centered reticle mapped from the view. */
    private float[] boxImagePixels(Frame frame, int vw, int vh) {
        float[] box = targetBox;
        if (box != null) {
            // Expands left, top, right and bottom into the four corners in the same order as
            // viewPx below: top-left, top-right, bottom-left, bottom-right.
            return new float[] { box[0], box[1], box[2], box[1], box[0], box[3], box[2], box[3] };
        }
        float left, top, right, bottom;
        // For example, a 1000 × 2000 view gives left 100, right 900, top 550 and bottom 1450.
        left   = vw * (1f - BOX_W) / 2f;
        right  = vw - left;
        top    = vh * (1f - BOX_H) / 2f;
        bottom = vh - top;
        float[] viewPx = { left, top, right, top, left, bottom, right, bottom };
        float[] imagePx = new float[8];
        // The view-to-image mapping depends on the current frame's display geometry, so this only
        // gives correct results inside onFrame.
        frame.transformCoordinates2d(Coordinates2d.VIEW, viewPx,
                Coordinates2d.IMAGE_PIXELS, imagePx);
        return imagePx;
    }

    /** Counts retained points that project inside the box through the live camera. */
    private int countPointsInBox(Camera camera, Pose camPose, float[] imagePx) {
        CameraIntrinsics intrinsics = camera.getImageIntrinsics();
        float[] fl = intrinsics.getFocalLength();
        float[] pp = intrinsics.getPrincipalPoint();
        // The mapped corners may come out rotated relative to the image, so their axis-aligned
        // bounds are used as the box.
        float minX = min4(imagePx[0], imagePx[2], imagePx[4], imagePx[6]);
        float maxX = max4(imagePx[0], imagePx[2], imagePx[4], imagePx[6]);
        float minY = min4(imagePx[1], imagePx[3], imagePx[5], imagePx[7]);
        float maxY = max4(imagePx[1], imagePx[3], imagePx[5], imagePx[7]);

        // The inverse pose takes world points into camera space, where the camera looks down
        // negative Z.
        Pose inverse = camPose.inverse();
        int count = 0;
        for (float[] p : points.values()) {
            float[] local = inverse.transformPoint(p);
            float depth = -local[2];
            if (depth < 0.2f || depth > 10f) continue; // behind camera, too close, or too distant
            // Pinhole projection with the image intrinsics; y is negated because image rows grow
            // downward while camera y points up.
            float u = fl[0] * (local[0] / depth) + pp[0];
            float v = fl[1] * (-local[1] / depth) + pp[1];
            if (u >= minX && u <= maxX && v >= minY && v <= maxY) count++;
        }
        return count;
    }

    /** In-box points as (x, y, depth) triples, with x and y scaled to keyframe JPEG pixels. */
    private float[] dotsInBox(Camera camera, Pose camPose, float[] imagePx, float jpegScale) {
        CameraIntrinsics intrinsics = camera.getImageIntrinsics();
        float[] fl = intrinsics.getFocalLength();
        float[] pp = intrinsics.getPrincipalPoint();
        float minX = min4(imagePx[0], imagePx[2], imagePx[4], imagePx[6]);
        float maxX = max4(imagePx[0], imagePx[2], imagePx[4], imagePx[6]);
        float minY = min4(imagePx[1], imagePx[3], imagePx[5], imagePx[7]);
        float maxY = max4(imagePx[1], imagePx[3], imagePx[5], imagePx[7]);

        Pose inverse = camPose.inverse();
        // Sized for the worst case where every point is in the box; only the first n triples are
        // filled and passed on.
        float[] triples = new float[points.size() * 3];
        int n = 0;
        for (float[] p : points.values()) {
            float[] local = inverse.transformPoint(p);
            float depth = -local[2];
            if (depth < 0.2f || depth > 10f) continue;
            float u = fl[0] * (local[0] / depth) + pp[0];
            float v = fl[1] * (-local[1] / depth) + pp[1];
            if (u < minX || u > maxX || v < minY || v > maxY) continue;
            int o = n * 3;
            // Both coordinates use the same factor, the keyframe's image-to-JPEG scale, so x and y
            // stay in proportion.
            triples[o] = u * jpegScale;
            triples[o + 1] = v * jpegScale;
            triples[o + 2] = depth;
            n++;
        }
        return ScanDots.thin(triples, n);
    }

    // ── Measurement keyframe ───────────────────────────────────────────────────────────────────

    private void captureKeyframe(Frame frame, Camera camera, Pose camPose, int previewWidth, int previewHeight) {
        // A NotYetAvailableException here skips this keyframe, and the next try comes fifteen
        // tracked frames later.
        try (Image image = frame.acquireCameraImage()) {
            CameraPhoto.Shot shot = CameraPhoto.encode(CameraPhoto.copy(image), KEYFRAME_MAX_EDGE, KEYFRAME_QUALITY);
            byte[] jpeg = shot.jpeg;
            float scale = shot.scale;
            CameraIntrinsics intrinsics = camera.getImageIntrinsics();
            float[] fl = intrinsics.getFocalLength();
            float[] pp = intrinsics.getPrincipalPoint();

            float[] box = boxImagePixels(frame, previewWidth, previewHeight);
            float[] matrix = new float[16];
            camPose.toMatrix(matrix, 0);
            JSONObject keyframe = CameraPhoto.describe(shot, fl, pp, matrix, imageRotationDeg);
            // Stores the box corners converted to keyframe JPEG pixels with two decimals, so they
            // line up with the encoded image.
            keyframe.put("boxImage", floats(box, scale, 2));
            keyframeDetectorBox = targetBox != null ? floats(targetBox, scale, 2) : null;
            // The keyframe JSON and its JPEG are assigned together, which is what reviewKeyframe
            // and buildResult expect to find.
            this.keyframe = keyframe;
            this.keyframeJpeg = jpeg;
            // Depth, heading and location are sampled for the same frame as the keyframe.
            keyframeDepth = depthEnabled ? readDepth(frame) : null;
            keyframeHeading = headingNow();
            keyframeLocation = locationNow();
            // Wall-clock time for capturedAtMs, while atMs below is scan-relative time taken from
            // frame timestamps.
            this.keyframeAtMs = System.currentTimeMillis();
            long atMs = elapsedMs(frame.getTimestamp());
            float[] dots = dotsInBox(camera, camPose, box, scale);
            // Handed to the worker so decoding and drawing stay off the GL thread.
            queueSnapshot(jpeg, shot.width, shot.height, atMs, dots);
        } catch (NotYetAvailableException | JSONException e) {
            // Keyframe is optional; counting still works.
        }
    }

    /**
     * Depth of the current frame as base64 planes. Raw depth and confidence are added only when
     * both are available at the same size. Returns null when the depth image itself is unavailable.
     */
    private static JSONObject readDepth(Frame frame) {
        // Any failure in the main depth image makes the whole depth entry null, and a null result
        // leaves depth out of the capture.
        try (Image depth = frame.acquireDepthImage16Bits()) {
            int width = depth.getWidth();
            int height = depth.getHeight();
            JSONObject out = new JSONObject();
            out.put("width", width);
            out.put("height", height);
            out.put("depthB64", base64(planeBytes(depth, 2)));
            // Both auxiliary images are closed by try-with-resources even when the size check
            // fails.
            try (Image raw = frame.acquireRawDepthImage16Bits();
                 Image confidence = frame.acquireRawDepthConfidenceImage()) {
                // The auxiliary planes are added only when both match the depth image's size, so
                // all three arrays share one pixel layout.
                if (raw.getWidth() == width && raw.getHeight() == height
                        && confidence.getWidth() == width && confidence.getHeight() == height) {
                    out.put("rawB64", base64(planeBytes(raw, 2)));
                    out.put("confidenceB64", base64(planeBytes(confidence, 1)));
                }
            } catch (NotYetAvailableException | RuntimeException optionalPlanes) {
                // The scan keeps its depth; only the auxiliary planes are absent.
            }
            return out;
        } catch (NotYetAvailableException | JSONException | RuntimeException e) {
            return null;
        }
    }

    /** Copies the first image plane out tightly packed (no row or pixel padding). */
    private static byte[] planeBytes(Image image, int bytesPerPixel) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane plane = image.getPlanes()[0];
        ByteBuffer bytes = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        // For example, a 160 × 120 depth image at 2 bytes per pixel gives 38,400 bytes.
        byte[] out = new byte[width * height * bytesPerPixel];
        for (int row = 0; row < height; row++) {
            // With contiguous pixels each row is one bulk copy; rowStride padding at the row end
            // is skipped by positioning at each row start.
            if (pixelStride == bytesPerPixel) {
                ((Buffer) bytes).position(row * rowStride);
                bytes.get(out, row * width * bytesPerPixel, width * bytesPerPixel);
            } else {
                // Pixels are spaced apart; copy byte by byte.
                for (int col = 0; col < width; col++)
                    for (int b = 0; b < bytesPerPixel; b++)
                        out[(row * width + col) * bytesPerPixel + b] =
                                bytes.get(row * rowStride + col * pixelStride + b);
            }
        }
        return out;
    }

    private static String base64(byte[] bytes) {
        return CameraPhoto.base64(bytes);
    }

    private static float min4(float a, float b, float c, float d) { return Math.min(Math.min(a, b), Math.min(c, d)); }
    private static float max4(float a, float b, float c, float d) { return Math.max(Math.max(a, b), Math.max(c, d)); }

    /**
     * At most MAX_POINTS points, so at most 12,000 numbers, each rounded to four decimals, taken
     * in HashMap iteration order.
     */
    private JSONArray worldPoints() throws JSONException {
        JSONArray array = new JSONArray();
        int written = 0;
        for (float[] p : points.values()) {
            if (written >= MAX_POINTS) break;
            array.put(round(p[0], 4));
            array.put(round(p[1], 4));
            array.put(round(p[2], 4));
            written++;
        }
        return array;
    }

    /**
     * Converts nanoseconds to milliseconds, and returns 0 before the first frame sets startNs.
     */
    long elapsedMs(long frameNs) { return startNs == 0 ? 0 : (frameNs - startNs) / 1_000_000L; }

    JSONObject buildResult(String status, String depthMode, String depthAvailability, long durationMs) throws JSONException {
        return buildResult(status, depthMode, depthAvailability, durationMs, null);
    }

    JSONObject buildResult(String status, String depthMode, String depthAvailability, long durationMs,
                           JSONObject measure) throws JSONException {
        // Status, device and AR sections are always present; capture and location follow only when
        // a keyframe exists.
        JSONObject result = new JSONObject();
        result.put("status", status);

        JSONObject device = new JSONObject();
        device.put("manufacturer", Build.MANUFACTURER);
        device.put("model", Build.MODEL);
        device.put("sdk", Build.VERSION.SDK_INT);
        device.put("platform", "android");
        device.put("osVersion", Build.VERSION.RELEASE);
        result.put("device", device);

        JSONObject ar = new JSONObject();
        ar.put("depthMode", depthMode);
        ar.put("availability", depthAvailability);
        result.put("ar", ar);

        // Without a keyframe the capture and location sections are omitted.
        if (keyframe == null) return result; // no keyframe: device and AR info only

        JSONObject capture = new JSONObject();
        capture.put("capturedAtMs", capturedAtMs());
        capture.put("frames", frames);
        capture.put("lostFrames", lostFrames);
        capture.put("durationMs", durationMs);
        capture.put("baselineM", round(baselineM, 4));
        // Puts the JPEG into the stored keyframe object itself, so a later call overwrites the
        // same key.
        keyframe.put("jpegBase64", Base64.encodeToString(keyframeJpeg, Base64.NO_WRAP));
        capture.put("keyframe", keyframe);
        capture.put("points", worldPoints());
        if (keyframeDepth != null) capture.put("depth", keyframeDepth);
        if (classRequired) capture.put("detection", detection());
        if (keyframeHeading != null) capture.put("heading", keyframeHeading);
        // Shuts down the snapshot worker, so snapshots queued after this point are dropped and a
        // second buildResult finds no new ones.
        JSONArray snapshots = snapshotsJson();
        if (snapshots.length() > 0) capture.put("snapshots", snapshots);
        if (measure != null) capture.put("measure", measure);
        result.put("capture", capture);

        // Priority is the locked value, then the keyframe's fix, then a live fix.
        JSONObject location = locationLocked ? reviewedLocation
                : keyframeLocation != null ? keyframeLocation : locationNow();
        if (location != null) {
            result.put("location", location);
        }
        return result;
    }

    /** Current heading as JSON, or null without a fix. */
    private JSONObject headingNow() throws JSONException {
        // headingDeg is read first; a non-NaN value means setHeading has already written the
        // reference and accuracy.
        float degrees = headingDeg;
        if (Float.isNaN(degrees)) return null;
        JSONObject out = new JSONObject();
        out.put("degrees", round(degrees, 1));
        out.put("reference", headingTrue ? "true" : "magnetic");
        float accuracy = headingAccuracyDeg;
        // Accuracy is clamped to 180 degrees before rounding.
        if (!Float.isNaN(accuracy)) out.put("accuracyDeg", round(Math.min(accuracy, 180f), 1));
        return out;
    }

    /** Current location fix as JSON, or null without one; no accuracy gate. */
    private JSONObject locationNow() throws JSONException {
        double lat = latitude;
        if (Double.isNaN(lat)) return null;
        JSONObject out = new JSONObject();
        out.put("lat", lat);
        out.put("lon", longitude);
        out.put("accuracyM", round(locationAccuracyM, 1));
        out.put("fixAtMs", locationAtMs);
        return out;
    }

    /** The {@code capture.detection} evidence; only written when class gating is on. */
    private JSONObject detection() throws JSONException {
        JSONObject d = new JSONObject();
        d.put("model", TargetDetector.MODEL_ID);
        // The key is always present; null when no class was found.
        Object bestClass = detector != null ? detector.bestClass() : null;
        // JSONObject.NULL keeps the key present with a JSON null instead of leaving it out.
        d.put("bestClass", bestClass != null ? bestClass : JSONObject.NULL);
        // Without a detector the score is reported as 0.0, not as null.
        d.put("bestScore", detector != null ? round(detector.bestScore(), 3) : 0.0);
        d.put("framesSeen", framesSeen());
        d.put("framesEvaluated", detector != null ? detector.framesEvaluated() : 0);
        d.put("softGated", softGated);
        if (keyframeDetectorBox != null) d.put("boxKeyframe", keyframeDetectorBox);
        return d;
    }

    // ── Snapshot timeline & delivery ───────────────────────────────────────────────────────────

    private static void drawDots(Bitmap bitmap, float[] triples, float scale) {
        // Each dot is a near-white disc with a smaller disc on top, colored by depth through
        // ScanDots.color.
        Canvas canvas = new Canvas(bitmap);
        float radius = ScanDots.radius(bitmap.getWidth(), bitmap.getHeight());
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(0xF2FFFFFF); // near-white outline
        Paint color = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The i + 2 bound ignores a trailing partial triple.
        for (int i = 0; i + 2 < triples.length; i += 3) {
            float x = triples[i] * scale, y = triples[i + 1] * scale;
            canvas.drawCircle(x, y, radius, fill);
            color.setColor(ScanDots.color(triples[i + 2]));
            canvas.drawCircle(x, y, radius * 0.72f, color);
        }
    }

    /** Downsizes a keyframe, draws its dots and recompresses it on the snapshot worker. */
    private void queueSnapshot(byte[] jpegBytes, int imageWidth, int imageHeight, long atMs, float[] dots) {
        // Once snapshotsJson has shut the worker down, execute would be rejected, so new snapshots
        // are skipped here.
        if (snapshotWorker.isShutdown()) return; // snapshotsJson() already collected the snapshots
        snapshotWorker.execute(() -> {
            // Decode already at ~target size, rather than decoding full-res and scaling down.
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inSampleSize = 1;
            int longEdge = Math.max(imageWidth, imageHeight);
            while (longEdge / (opts.inSampleSize * 2) >= SNAPSHOT_MAX_EDGE) opts.inSampleSize *= 2;
            Bitmap bitmap = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length, opts);
            if (bitmap == null) return;

            // scale only ever shrinks.
            float scale = (float) SNAPSHOT_MAX_EDGE / Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1f) {
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                        Math.round(bitmap.getWidth() * scale), Math.round(bitmap.getHeight() * scale), true);
                // createScaledBitmap can return the same bitmap, which must not be recycled while
                // it is still in use.
                if (scaled != bitmap) bitmap.recycle();
                bitmap = scaled;
            }

            // Drawn after scaling, so the dots are mapped by the final bitmap width.
            if (dots.length > 0) {
                // Canvas needs a mutable bitmap, and decoded bitmaps may be immutable; if the copy
                // fails the snapshot is dropped.
                if (!bitmap.isMutable()) {
                    Bitmap mutable = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    bitmap.recycle();
                    if (mutable == null) return;
                    bitmap = mutable;
                }
                // The dots are in keyframe JPEG pixels, so snapshot width over keyframe width maps
                // them; a 1280 px keyframe shown at 640 px gives 0.5.
                drawDots(bitmap, dots, (float) bitmap.getWidth() / imageWidth);
            }

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, SNAPSHOT_QUALITY, out);
            bitmap.recycle();
            // Oversized results are discarded silently and never enter the list.
            if (out.size() > SNAPSHOT_MAX_BYTES) return;

            synchronized (snapshots) {
                snapshots.add(new Snapshot(atMs, out.toByteArray()));
                // Over the limit, drop every other snapshot so the list still spans the whole scan.
                if (snapshots.size() > SNAPSHOT_CANDIDATES)
                    for (int i = snapshots.size() - 1; i > 0; i -= 2) snapshots.remove(i - 1);
            }
        });
    }

    /** Stops the snapshot worker, waits up to a second for it, and encodes a picked subset. */
    private JSONArray snapshotsJson() throws JSONException {
        // shutdown lets tasks already queued run; the list is read after at most a second, even if
        // a task is still running.
        snapshotWorker.shutdown();
        try { snapshotWorker.awaitTermination(1, TimeUnit.SECONDS); }
        catch (InterruptedException e) {
            // Restores the interrupt flag, then collects whatever snapshots are ready.
            Thread.currentThread().interrupt();
        }
        JSONArray array = new JSONArray();
        synchronized (snapshots) {
            // Snapshots.pick chooses at most MAX_SNAPSHOTS indices from the current list, which is
            // then encoded under the list's lock.
            for (int i : Snapshots.pick(snapshots.size(), MAX_SNAPSHOTS)) {
                Snapshot s = snapshots.get(i);
                JSONObject entry = new JSONObject();
                entry.put("atMs", s.atMs);
                entry.put("jpegBase64", Base64.encodeToString(s.jpeg, Base64.NO_WRAP));
                array.put(entry);
            }
        }
        return array;
    }

    private static JSONArray floats(float[] values, float scale, int decimals) throws JSONException {
        return CameraPhoto.floats(values, scale, decimals);
    }

    private static double round(double value, int decimals) { return CameraPhoto.round(value, decimals); }
}
