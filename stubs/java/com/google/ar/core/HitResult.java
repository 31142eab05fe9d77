/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * One hit of Frame.hitTest: a scene plane, the distance from the camera and a pose at the hit whose Y axis is the plane's normal.
 */
package com.google.ar.core;

public class HitResult {
    private final Session session;
    private final Trackable trackable;
    private final Pose pose;
    private final float distance;

    HitResult(Session session, Trackable trackable, Pose pose, float distance) {
        this.session = session;
        this.trackable = trackable;
        this.pose = pose;
        this.distance = distance;
    }

    public float getDistance() {
        return distance;
    }

    public Trackable getTrackable() {
        return trackable;
    }

    public Pose getHitPose() {
        return pose;
    }

    public Anchor createAnchor() {
        return new Anchor(session, pose);
    }
}
