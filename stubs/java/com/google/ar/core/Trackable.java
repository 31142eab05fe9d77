/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * Something the session tracks in the world.
 */
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
