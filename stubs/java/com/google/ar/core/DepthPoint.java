/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * A depth-map hit; the scene stand-in reports plane hits only, so none is ever made.
 */
package com.google.ar.core;

public abstract class DepthPoint implements Trackable {
}
