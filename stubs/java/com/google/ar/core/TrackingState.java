/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * Whether a trackable is being tracked now.
 */
package com.google.ar.core;

public enum TrackingState {
    TRACKING, PAUSED, STOPPED
}
