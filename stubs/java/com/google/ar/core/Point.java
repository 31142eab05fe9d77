/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * A feature-point hit; the scene stand-in reports plane hits only, so none is ever made.
 */
package com.google.ar.core;

public abstract class Point implements Trackable {
    public enum OrientationMode { INITIALIZED_TO_IDENTITY, ESTIMATED_SURFACE_NORMAL }

    public abstract OrientationMode getOrientationMode();
}
