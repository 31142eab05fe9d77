/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * The coordinate systems that Frame.transformCoordinates2d converts between.
 */
package com.google.ar.core;

public enum Coordinates2d {
    /** View pixels, y down. */
    VIEW,
    /** Camera image pixels (the landscape sensor image), y down. */
    IMAGE_PIXELS,
    /** -1..1 across the view, y up. */
    OPENGL_NORMALIZED_DEVICE_COORDINATES,
    /** 0..1 across the camera texture, y down. */
    TEXTURE_NORMALIZED
}
