/*
 * Stand-in for MediaPipe's object detector and its EfficientDet model (not served here).
 * Where inference runs; the stand-in always runs on the CPU.
 */
package com.google.mediapipe.tasks.core;

public enum Delegate {
    CPU, GPU
}
