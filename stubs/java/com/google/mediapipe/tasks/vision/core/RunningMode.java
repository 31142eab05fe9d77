/*
 * Stand-in for MediaPipe's object detector and its EfficientDet model (not served here).
 * How images arrive: here, one still image per detect call.
 */
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    IMAGE
}
