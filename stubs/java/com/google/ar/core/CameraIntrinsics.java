/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * The sensor image's pinhole intrinsics, from the scene's image section.
 */
package com.google.ar.core;

public class CameraIntrinsics {
    private final float[] focal;
    private final float[] principal;

    CameraIntrinsics(float fx, float fy, float cx, float cy) {
        focal = new float[] {fx, fy};
        principal = new float[] {cx, cy};
    }

    public float[] getFocalLength() {
        return focal.clone();
    }

    public float[] getPrincipalPoint() {
        return principal.clone();
    }
}
