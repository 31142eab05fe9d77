/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * Tells whether this phone has AR: here, whether the scene file (system property arcore.scene) can be read.
 */
package com.google.ar.core;

import android.content.Context;

public class ArCoreApk {
    public enum Availability {
        SUPPORTED_INSTALLED, UNSUPPORTED_DEVICE_NOT_CAPABLE;

        public boolean isSupported() {
            return this == SUPPORTED_INSTALLED;
        }
    }

    private static final ArCoreApk INSTANCE = new ArCoreApk();

    public static ArCoreApk getInstance() {
        return INSTANCE;
    }

    public Availability checkAvailability(Context context) {
        return Scene.load() != null
                ? Availability.SUPPORTED_INSTALLED : Availability.UNSUPPORTED_DEVICE_NOT_CAPABLE;
    }
}
