/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * The camera of one frame: getPose is the landscape sensor camera's pose; the view and
 * projection matrices are the upright display camera's, for the view size of the session.
 */
package com.google.ar.core;

public class Camera {
    private final Frame frame;

    Camera(Frame frame) {
        this.frame = frame;
    }

    public TrackingState getTrackingState() {
        return frame.tracking ? TrackingState.TRACKING : TrackingState.PAUSED;
    }

    public Pose getPose() {
        return Scene.sensorPose(frame.display);
    }

    public CameraIntrinsics getImageIntrinsics() {
        Scene s = frame.session.scene;
        return new CameraIntrinsics(s.fx, s.fy, s.cx, s.cy);
    }

    public void getViewMatrix(float[] out, int offset) {
        frame.display.inverse().toMatrix(out, offset);
    }

    /** The pinhole of the view (frame.viewIntrinsics) as an OpenGL projection. */
    public void getProjectionMatrix(float[] out, int offset, float near, float far) {
        float[] k = frame.viewIntrinsics();
        float w = frame.session.viewWidth, h = frame.session.viewHeight;
        java.util.Arrays.fill(out, offset, offset + 16, 0f);
        out[offset] = 2f * k[0] / w;
        out[offset + 5] = 2f * k[1] / h;
        out[offset + 8] = 1f - 2f * k[2] / w;
        out[offset + 9] = 2f * k[3] / h - 1f;
        out[offset + 10] = -(far + near) / (far - near);
        out[offset + 11] = -1f;
        out[offset + 14] = -2f * far * near / (far - near);
    }
}
