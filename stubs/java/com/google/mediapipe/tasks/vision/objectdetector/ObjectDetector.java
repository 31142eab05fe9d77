/*
 * Stand-in for MediaPipe's object detector and its EfficientDet model (not served here).
 * A plain detector in place of the model: it finds the pixels of strongly saturated colour,
 * groups them by hue name, and reports one detection per hue present, with the bounding box of
 * those pixels, the hue name as its category and, as score, the share of the box that they fill.
 */
package com.google.mediapipe.tasks.vision.objectdetector;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;

import com.google.mediapipe.framework.image.MPImage;
import com.google.mediapipe.tasks.components.containers.Category;
import com.google.mediapipe.tasks.components.containers.Detection;
import com.google.mediapipe.tasks.core.BaseOptions;
import com.google.mediapipe.tasks.vision.core.RunningMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Only scoreThreshold and maxResults from the options reach detect, which keeps each hue whose
 * score is at least the threshold, sorts them by score, highest first, and returns the first
 * maxResults; unlike MediaPipe, createFromOptions loads no model, and the context and base options
 * are never read.
 */
public class ObjectDetector {
    /** Hue names, each 60 degrees wide, centred on 0, 60, ... 300. */
    private static final String[] HUES = {"red", "yellow", "green", "cyan", "blue", "magenta"};
    private static final float MIN_SATURATION = 0.5f;
    private static final float MIN_VALUE = 0.25f;

    private final float scoreThreshold;
    private final int maxResults;

    private ObjectDetector(ObjectDetectorOptions options) {
        scoreThreshold = options.scoreThreshold;
        maxResults = options.maxResults;
    }

    public static ObjectDetector createFromOptions(Context context, ObjectDetectorOptions options) {
        return new ObjectDetector(options);
    }

    public ObjectDetectorResult detect(MPImage image) {
        Bitmap bitmap = image.bitmap();
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        // Per hue: left, top, right, bottom, pixel count.
        int[][] boxes = new int[HUES.length][];
        for (int i = 0; i < pixels.length; i++) {
            int hue = hueIndex(pixels[i]);
            if (hue < 0) continue;
            int x = i % w, y = i / w;
            int[] b = boxes[hue];
            if (b == null) {
                boxes[hue] = new int[] {x, y, x, y, 1};
            } else {
                b[0] = Math.min(b[0], x);
                b[1] = Math.min(b[1], y);
                b[2] = Math.max(b[2], x);
                b[3] = Math.max(b[3], y);
                b[4]++;
            }
        }
        List<Detection> detections = new ArrayList<>();
        for (int hue = 0; hue < HUES.length; hue++) {
            int[] b = boxes[hue];
            if (b == null) continue;
            float score = (float) b[4] / ((b[2] - b[0] + 1) * (b[3] - b[1] + 1));
            if (score < scoreThreshold) continue;
            detections.add(Detection.create(Collections.singletonList(Category.create(score, HUES[hue])),
                    new RectF(b[0], b[1], b[2] + 1, b[3] + 1)));
        }
        detections.sort((a, b) -> Float.compare(b.categories().get(0).score(), a.categories().get(0).score()));
        return new ObjectDetectorResult(detections.subList(0, Math.min(maxResults, detections.size())));
    }

    /** The hue name's index of a strongly saturated pixel, or -1. */
    private static int hueIndex(int argb) {
        int r = (argb >> 16) & 0xff, g = (argb >> 8) & 0xff, b = argb & 0xff;
        int max = Math.max(r, Math.max(g, b)), min = Math.min(r, Math.min(g, b));
        if (max < MIN_VALUE * 255 || max - min < MIN_SATURATION * max) return -1;
        float c = max - min;
        float hue = max == r ? (g - b) / c : max == g ? 2 + (b - r) / c : 4 + (r - g) / c;
        float degrees = (hue * 60 + 360) % 360;
        return (int) ((degrees + 30) / 60) % HUES.length;
    }

    public void close() {
    }

    public static class ObjectDetectorOptions {
        final float scoreThreshold;
        final int maxResults;

        private ObjectDetectorOptions(Builder b) {
            scoreThreshold = b.scoreThreshold;
            maxResults = b.maxResults;
        }

        public static Builder builder() {
            return new Builder();
        }

        public static class Builder {
            private float scoreThreshold;
            private int maxResults = Integer.MAX_VALUE;

            /**
             * Ignored in this stub, so no model asset or delegate is used, unlike MediaPipe, which
             * builds the detector from the model these options name.
             */
            public Builder setBaseOptions(BaseOptions options) {
                return this;
            }

            /**
             * The mode is ignored here; detect works alike whatever is set.
             */
            public Builder setRunningMode(RunningMode mode) {
                return this;
            }

            public Builder setScoreThreshold(Float threshold) {
                scoreThreshold = threshold;
                return this;
            }

            public Builder setMaxResults(Integer max) {
                maxResults = max;
                return this;
            }

            public ObjectDetectorOptions build() {
                return new ObjectDetectorOptions(this);
            }
        }
    }
}
