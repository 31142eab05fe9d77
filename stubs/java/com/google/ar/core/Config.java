/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * Session settings: only the depth mode is used.
 */
package com.google.ar.core;

public class Config {
    public enum DepthMode { DISABLED, AUTOMATIC }

    private DepthMode depthMode = DepthMode.DISABLED;

    public Config(Session session) {
    }

    public Config setDepthMode(DepthMode mode) {
        depthMode = mode;
        return this;
    }

    public DepthMode getDepthMode() {
        return depthMode;
    }
}
