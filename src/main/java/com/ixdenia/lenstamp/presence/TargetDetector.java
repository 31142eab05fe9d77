/*
 * Runs periodic object detection on ARCore camera frames and keeps a small, lock-guarded summary
 * of the results. The AR thread calls offer, which throttles frames, copies the YUV planes into
 * reused arrays and queues run on a single worker thread. The worker converts the planes to an
 * ARGB bitmap, rotates it for the detector, filters detections by class and score, and maps the
 * boxes back to unrotated pixels. choose then picks one target box, and the counters, latest box
 * and best class are updated under the object's monitor so the synchronized getters can read them
 * from other threads.
 */
package com.ixdenia.lenstamp.presence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.media.Image;

import com.google.ar.core.Frame;
import com.google.ar.core.exceptions.NotYetAvailableException;
import com.google.mediapipe.framework.image.BitmapImageBuilder;
import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.core.Delegate;
import com.google.mediapipe.tasks.vision.core.RunningMode;
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetector;
import com.google.mediapipe.tasks.vision.objectdetector.ObjectDetectorResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Detekce objektů na snímcích z AR kamery (MediaPipe ObjectDetector).
 *
 * Počítá snímky, ve kterých je nalezena některá z cílových tříd se skóre alespoň minScore,
 * a pamatuje si poslední vybraný obdélník v pixelech neotočeného obrázku.
 * Nejlepší třídy a skóre jsou k dispozici pro diagnostické účely.
 */
final class TargetDetector {

    // Model bundled as asset
    static final String MODEL_ID = "efficientdet_lite2_int8@1";
    static final String MODEL_ASSET = "efficientdet_lite2_int8.tflite";
    // Minimal score of detections reported by the detector
    private static final float REPORT_MIN_SCORE = 0.30f;
    //  We need to get scene for about 5 times per second
    private static final long INTERVAL_NS = 200_000_000L;

    /**
     * Used only on the executor thread, apart from close, which also queues its call there.
     */
    private final ObjectDetector detector;
    private final Set<String> classes;
    /**
     * Detections below REPORT_MIN_SCORE are already dropped by the detector, so a minScore under
     * 0.30 accepts the same boxes as 0.30.
     */
    private final float minScore;
    private final int rotationDegrees; // CW

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * True from the moment a frame is queued until its run finishes. offer checks it before
     * overwriting the shared plane arrays, so the worker never reads them while they change.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    /**
     * Written and read only in offer. It starts at 0, so the first frame whose timestamp is at
     * least INTERVAL_NS passes the throttle.
     */
    private long lastOfferNs;

    // reused across frames to avoid reallocation at every detection tick
    private byte[] yPlane, uPlane, vPlane;
    private int[] argb;

    /**
     * Unlike framesEvaluated, this only counts runs that produced a chosen box.
     */
    private int framesSeen;
    // diagnoistic: detection on latest evaluated frame and best seen so far (pixels, unrotated)
    private int framesEvaluated;
    /**
     * Last chosen box. It is kept across frames with no accepted detection, so it can be stale.
     * choose also uses it as the IOU reference.
     */
    private float[] latestBox;
    private int boxSeq;
    private String bestAcceptedClass;
    private float bestAcceptedScore;
    private String bestAnyClass;
    private float bestAnyScore;

    private TargetDetector(ObjectDetector detector, String[] classes, float minScore, int rotationDegrees) {
        this.detector = detector;
        this.classes = new HashSet<>();
        for (String className : classes) {
            this.classes.add(className);
        }
        this.minScore = minScore;
        // Normalises to 0..359, so -90 becomes 270. toImagePixels maps boxes back only for 0, 90,
        // 180 and 270.
        this.rotationDegrees = ((rotationDegrees % 360) + 360) % 360;
    }

    /**
     * Returns null when the model cannot be loaded or the options are rejected, so callers must
     * check the result.
     */
    static TargetDetector create(Context context, String[] classes, float minScore, int rotationDegrees) {
        // Build detector OD based on bundled model
        try {
            ObjectDetector.ObjectDetectorOptions options = ObjectDetector.ObjectDetectorOptions.builder()
                    .setBaseOptions(BaseOptions.builder()
                            .setModelAssetPath(MODEL_ASSET)
                            .setDelegate(Delegate.CPU)
                            .build())
                    .setRunningMode(RunningMode.IMAGE)
                    .setScoreThreshold(REPORT_MIN_SCORE)
                    .setMaxResults(10)
                    .build();
            return new TargetDetector(ObjectDetector.createFromOptions(context, options),
                    classes, minScore, rotationDegrees);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Hands a frame to the background detector, at most once per INTERVAL_NS and only when idle. */
    void offer(Frame frame) {

        long ts = frame.getTimestamp();
        // Throttles to at most one frame per 200 ms of camera time, and skips the frame while the
        // worker is still busy.
        if (ts - lastOfferNs < INTERVAL_NS || busy.get()) {
            // We do not want to block the AR renderer
            return;
        }

        // Extract pixels here
        final int width;
        final int height;
        // try-with-resources closes the camera image before the detection is queued, which is why
        // the pixels are copied here rather than on the worker.
        try (Image image = frame.acquireCameraImage()) {
            width = image.getWidth();
            height = image.getHeight();
            copyPlanes(image, width, height);
        }
        catch (NotYetAvailableException | RuntimeException ignore) {
            return;
        }
        // Set only after a successful copy, so a frame whose image is not yet available does not
        // delay the next attempt.
        lastOfferNs = ts;
        // Must be set before execute. Otherwise the next offer could pass the busy check and
        // overwrite the planes before the worker starts.
        busy.set(true);
        executor.execute(() -> {

            try {
                run(width, height);
            }
            catch (RuntimeException ignore) {
            }
            finally {
                // Cleared even when detection throws. A failed run then simply leaves the counters
                // untouched.
                busy.set(false);
            }
        });

    }

    /**
     * Thread-safe.
     *
     * @return Number of evaluated frames in which a target box was accepted
     */
    synchronized int  framesSeen(){

        return framesSeen;
    }

    /** In image pixels coordinates: {left, top, right, bottom} or null. */
    synchronized float[] latestBox(){

        // Returns a copy so callers cannot change the stored box.
        return latestBox == null ? null : latestBox.clone();
    }

    /** Increases when latestBox changed. */
    synchronized int boxSeq() {

        return boxSeq;
    }

    /** Number of frames run through the detector. */
    synchronized int framesEvaluated() {

        return framesEvaluated;
    }

    /** Accepted class with highest score, otherwise best class of any detection; may be null. */
    synchronized String bestClass() {
        return bestAcceptedClass != null ? bestAcceptedClass : bestAnyClass;
    }

    /** Score belonging to bestClass(), or 0. */
    synchronized float bestScore() {
        // Follows the same priority as bestClass, so the class and score always come from the same
        // source.
        return bestAcceptedClass != null ? bestAcceptedScore : (bestAnyClass != null ? bestAnyScore : 0f);
    }

    void close() {
        // Queued behind any pending detection so the detector is not closed while detect runs.
        // shutdown still lets queued tasks finish.
        executor.execute(detector::close);
        executor.shutdown();
    }

    private void run(int width, int height) {

        Bitmap upright = toBitmap(width, height);
        Bitmap rotated;
        if (rotationDegrees != 0) {
            Matrix matrix = new Matrix();
            matrix.postRotate(rotationDegrees);
            // For 90 or 270 the rotated bitmap has width and height swapped. The detector's boxes
            // are in that rotated frame.
            rotated = Bitmap.createBitmap(upright, 0, 0, width, height, matrix, true);
        } else {
            rotated = upright;
        }
        MPImage mpImage = new BitmapImageBuilder(rotated).build();
        ObjectDetectorResult result = detector.detect(mpImage);
        // Both bitmaps are recycled only after detect returns, since the MPImage wraps the rotated
        // bitmap.
        if (rotated != upright) {
            rotated.recycle();
        }
        upright.recycle();

        List<float[]> boxes = new ArrayList<>();
        List<Category> boxCategories = new ArrayList<>();
        // Best class of any detection in this frame (diagnostics)
        String bestAnyClass = null;
        float bestAnyScore = 0f;
        for (Detection detection : result.detections()) {
            if (detection.categories().isEmpty()) {
                continue;
            }
            // Only the first category of each detection is considered, for the diagnostics and for
            // acceptance alike.
            Category top = detection.categories().get(0);
            String categoryName = top.categoryName();
            float score = top.score();
            if (score > bestAnyScore) {
                bestAnyScore = score;
                bestAnyClass = categoryName;
            }
            // A class must match exactly and the score must be at least minScore, so a score equal
            // to minScore is accepted.
            if (!classes.contains(categoryName) || score < minScore) {
                continue;
            }
            boxes.add(toImagePixels(detection.boundingBox(), width, height));
            boxCategories.add(top);
        }
        // pick a single target box when several are accepted

        float[] lastBox;
        // Reads the previous box under the lock, then releases it so choose does not hold the
        // monitor while it runs.
        synchronized (this) {
            lastBox = latestBox;
        }
        int chosenIndex = choose(boxes, lastBox, width, height);
        float[] chosen = null;
        String selectedClass = null;
        float selectedConfidence = 0f;
        if (chosenIndex >= 0) {
            chosen = boxes.get(chosenIndex);
            selectedClass = boxCategories.get(chosenIndex).categoryName();
            selectedConfidence = boxCategories.get(chosenIndex).score();
        }
        synchronized (this) {
            framesEvaluated++;
            // Keeps a running maximum across all frames, not just this one.
            if (bestAnyClass != null && bestAnyScore > this.bestAnyScore) {
                this.bestAnyScore = bestAnyScore;
                this.bestAnyClass = bestAnyClass;
            }
            if (chosen != null) {
                framesSeen++;
                latestBox = chosen;
                boxSeq++;
                // Strict comparison, so on equal scores the class recorded first is kept.
                if (selectedConfidence > this.bestAcceptedScore) {
                    this.bestAcceptedScore = selectedConfidence;
                    this.bestAcceptedClass = selectedClass; // must belong to classes
                }
            }
        }
    }

    //--- Prio algorithm:
    //
    //    1st -> largest box containing the image center
    //    2nd -> box with highest IOU (at least 0.3) with the last box
    //    3rd -> minimal distance of box center to image center
    //
    //    Empty list -> -1

    static int choose(List<float[]> boxes, float[] lastBox, int width, int height) {
        // The centre is taken in unrotated pixel coordinates, matching the boxes from
        // toImagePixels.
        float centerX = width / 2f;
        float centerY = height / 2f;
        int best = -1;
        float bestInsideArea = 0f;
        // Which boxes contain the middle of the image
        for (int i = 0; i < boxes.size(); i++) {
            float[] b = boxes.get(i);
            // Edges count as inside. With strict > on area, the first of several equally large
            // boxes wins.
            if (b[0] <= centerX && centerX <= b[2] && b[1] <= centerY && centerY <= b[3]
                    && area(b) > bestInsideArea) {
                bestInsideArea = area(b);
                best = i;
            }
        }
        if (best >= 0) {
            return best;
        }
        // IOU >= 0.3 with last item
        if (lastBox != null) {
            // A box qualifies at IOU 0.30 or more, and each later box needs IOU at least equal to
            // the best so far. On a tie the later index wins: with IOUs {0.5, 0.35, 0.5} the
            // result is index 2.
            float bestIou = 0.30f;
            for (int i = 0; i < boxes.size(); i++) {
                float overlap = iou(boxes.get(i), lastBox);
                if (overlap >= bestIou) {
                    best = i;
                    bestIou = overlap;
                }
            }
            if (best >= 0) {
                return best;
            }
        }
        // Closest box center to the image center
        float bestDistance = Float.MAX_VALUE;
        // Reached only when no box contains the centre and none overlaps the last box enough. It
        // compares squared distance, which picks the same box as true distance. With an empty list
        // best stays -1.
        for (int i = 0; i < boxes.size(); i++) {
            float[] b = boxes.get(i);
            float dx = (b[0] + b[2]) / 2f - centerX;
            float dy = (b[1] + b[3]) / 2f - centerY;
            float distance = dx * dx + dy * dy;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    /**
     * Negative extents count as zero, which gives a non-overlapping intersection an area of 0.
     */
    private static float area(float[] b) {
        return Math.max(0, b[2] - b[0]) * Math.max(0, b[3] - b[1]);
    }

    private static float iou(float[] a, float[] b) {
        // The intersection is the max of the left and top edges and the min of the right and
        // bottom edges. Disjoint boxes give an inverted rectangle, which area treats as 0.
        float overlap = area(new float[]{Math.max(a[0], b[0]), Math.max(a[1], b[1]),
                Math.min(a[2], b[2]), Math.min(a[3], b[3])});
        // Two zero-area boxes give a union of 0, which is reported as IOU 0 instead of dividing by
        // zero.
        float union = area(a) + area(b) - overlap;
        return union > 0f ? overlap / union : 0f;
    }

    /**
     * Maps a box from the rotated detector image back to unrotated image pixels:
     * {left, top, right, bottom}.
     */
    private float[] toImagePixels(RectF box, int width, int height) {
        // the four corners of the box
        float[] px = {box.left, box.right, box.left, box.right};
        // Each corner is mapped by the inverse of the clockwise rotation, then the min and max are
        // taken. For 90 degrees with height 480, the rotated corner (100, 50) maps to (50, 380).
        float[] py = {box.top, box.top, box.bottom, box.bottom};
        float left = Float.MAX_VALUE;
        float top = Float.MAX_VALUE;
        float right = -Float.MAX_VALUE;
        float bottom = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            float x = px[i];
            float y = py[i];
            // Rotation 0 falls through with the corner unchanged.
            switch (rotationDegrees) {
                case 90:
                    x = py[i];
                    y = height - px[i];
                    break;
                case 180:
                    x = width - px[i];
                    y = height - py[i];
                    break;
                case 270:
                    x = width - py[i];
                    y = px[i];
                    break;
            }
            left = Math.min(left, x);
            right = Math.max(right, x);
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
        }
        // clamp to the unrotated image bounds
        // Boxes reaching past the image edge are trimmed to [0, width] by [0, height].
        return new float[]{clamp(left, 0, width), clamp(top, 0, height),
                clamp(right, 0, width), clamp(bottom, 0, height)};
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Reads the three planes of a YUV_420_888 image into the packed yPlane, uPlane and vPlane
     * arrays: width by height luma, and half-width by half-height chroma.
     */
    private void copyPlanes(Image image, int width, int height) {
        int chromaWidth = width / 2;
        int chromaHeight = height / 2;
        // Reallocates only when the pixel count changes, so same-sized frames reuse every array,
        // argb included.
        if (yPlane == null || yPlane.length != width * height) {
            yPlane = new byte[width * height];
            uPlane = new byte[chromaWidth * chromaHeight];
            vPlane = new byte[chromaWidth * chromaHeight];
            argb = new int[width * height];
        }

        Image.Plane yImagePlane = image.getPlanes()[0];
        Image.Plane uImagePlane = image.getPlanes()[1];
        Image.Plane vImagePlane = image.getPlanes()[2];
        ByteBuffer yBuffer = yImagePlane.getBuffer();
        for (int row = 0; row < height; row++) {
            // The row stride may exceed width because of padding, so each row is copied separately
            // to pack the rows tightly.
            yBuffer.position(row * yImagePlane.getRowStride());
            yBuffer.get(yPlane, row * width, width);
        }
        ByteBuffer uBuffer = uImagePlane.getBuffer();
        ByteBuffer vBuffer = vImagePlane.getBuffer();
        int uRow = uImagePlane.getRowStride();
        int uPix = uImagePlane.getPixelStride();
        int vRow = vImagePlane.getRowStride();
        int vPix = vImagePlane.getPixelStride();
        int out = 0;
        for (int row = 0; row < chromaHeight; row++) {
            for (int col = 0; col < chromaWidth; col++) {
                // Absolute get with both row and pixel stride handles planar chroma (pixel stride
                // 1) and interleaved chroma (pixel stride 2) alike, without moving the buffer
                // position.
                uPlane[out] = uBuffer.get(row * uRow + col * uPix);
                vPlane[out] = vBuffer.get(row * vRow + col * vPix);
                out++;
            }
        }
    }

    /** Planar Y, U, V (as copied by copyPlanes) to ARGB bitmap (integer color conversion). */
    private Bitmap toBitmap(int width, int height) {

        // Each chroma sample covers a 2x2 block of luma pixels, hence the row/2 and col/2
        // indexing.
        int chromaWidth = width / 2;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int yValue = (yPlane[row * width + col] & 0xff) - 16;
                int uValue = (uPlane[(row / 2) * chromaWidth + col / 2] & 0xff) - 128;
                int vValue = (vPlane[(row / 2) * chromaWidth + col / 2] & 0xff) - 128;
                // Luma below the offset is clamped to 0 before scaling. Chroma stays signed around
                // 128.
                if (yValue < 0) {
                    yValue = 0;
                }
                int r = (1192 * yValue + 1634 * vValue);
                int g = (1192 * yValue - 833 * vValue - 400 * uValue);
                int b = (1192 * yValue + 2066 * uValue);
                // The products are clamped to 0..262143, which keeps each channel within 18 bits.
                r = Math.max(0, Math.min(262143, r));
                g = Math.max(0, Math.min(262143, g));
                b = Math.max(0, Math.min(262143, b));
                // The shifts move bits 10..17 of each channel into its 8-bit slot: red by shifting
                // left 6 into bits 16..23, green by shifting right 2 into bits 8..15, and blue by
                // shifting right 10 into bits 0..7.
                argb[row * width + col] = 0xff000000
                        | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
            }
        }
        // Builds a new bitmap from the reused argb array. run recycles it after detection.
        return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
    }
}
