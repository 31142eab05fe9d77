/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * A fixed place in the world, tracked while the session tracks.
 */
package com.google.ar.core;

public class Anchor {
    private final Session session;
    private final Pose pose;
    private boolean detached;

    Anchor(Session session, Pose pose) {
        this.session = session;
        this.pose = pose;
    }

    public Pose getPose() {
        return pose;
    }

    public TrackingState getTrackingState() {
        return detached ? TrackingState.STOPPED : session.trackingState();
    }

    public void detach() {
        detached = true;
    }
}
