/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * A scene plane: a square of side size around its centre, facing its normal.
 */
package com.google.ar.core;

public class Plane implements Trackable {
    private final Session session;
    private final Pose centre;
    private final Pose toLocal;
    private final float half;

    Plane(Session session, Pose centre, float size) {
        this.session = session;
        this.centre = centre;
        this.toLocal = centre.inverse();
        this.half = size / 2f;
    }

    @Override
    public TrackingState getTrackingState() {
        return session.trackingState();
    }

    /** Scene planes never merge. */
    public Plane getSubsumedBy() {
        return null;
    }

    public boolean isPoseInPolygon(Pose pose) {
        float[] local = toLocal.transformPoint(pose.getTranslation());
        return Math.abs(local[0]) <= half && Math.abs(local[2]) <= half && Math.abs(local[1]) < 1e-3f;
    }

    /** The ray's parameter t where origin + t * dir meets this square, or NaN. */
    float intersect(float[] origin, float[] dir) {
        float[] n = centre.getYAxis();
        float[] c = centre.getTranslation();
        float along = dir[0] * n[0] + dir[1] * n[1] + dir[2] * n[2];
        if (Math.abs(along) < 1e-6f) return Float.NaN;
        float t = ((c[0] - origin[0]) * n[0] + (c[1] - origin[1]) * n[1] + (c[2] - origin[2]) * n[2]) / along;
        if (t <= 0f) return Float.NaN;
        float[] local = toLocal.transformPoint(new float[] {
                origin[0] + t * dir[0], origin[1] + t * dir[1], origin[2] + t * dir[2]});
        return Math.abs(local[0]) <= half && Math.abs(local[2]) <= half ? t : Float.NaN;
    }

    /** The pose at a point of the plane, oriented as the plane. */
    Pose poseAt(float[] point) {
        return new Pose(point, centre.rotation());
    }
}
