/*
 * Stand-in for MediaPipe's object detector and its EfficientDet model (not served here).
 * One detected object: its categories, best first, and its box in image pixels.
 */
package com.google.mediapipe.tasks.components.containers;

import android.graphics.RectF;

import java.util.List;

public class Detection {
    private final List<Category> categories;
    private final RectF boundingBox;

    private Detection(List<Category> categories, RectF boundingBox) {
        this.categories = categories;
        this.boundingBox = boundingBox;
    }

    public static Detection create(List<Category> categories, RectF boundingBox) {
        return new Detection(categories, boundingBox);
    }

    public List<Category> categories() {
        return categories;
    }

    public RectF boundingBox() {
        return boundingBox;
    }
}
