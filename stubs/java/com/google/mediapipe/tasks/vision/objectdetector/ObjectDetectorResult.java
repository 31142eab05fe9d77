/*
 * Stand-in for MediaPipe's object detector and its EfficientDet model (not served here).
 * The detections of one image.
 */
package com.google.mediapipe.tasks.vision.objectdetector;

import com.google.mediapipe.tasks.components.containers.Detection;

import java.util.List;

public class ObjectDetectorResult {
    private final List<Detection> detections;

    ObjectDetectorResult(List<Detection> detections) {
        this.detections = detections;
    }

    public List<Detection> detections() {
        return detections;
    }
}
