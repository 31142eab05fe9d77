/*
 * Stand-in for ARCore (Google's SDK and the phone's AR camera; no registry here serves it).
 * An image that a frame hands out: the camera image (YUV_420_888, planar chroma) or a depth or
 * confidence map, each plane tightly packed.
 */
package com.google.ar.core;

import android.media.Image;

import java.nio.ByteBuffer;

final class SceneImage extends Image {
    private final int format, width, height;
    private final long timestamp;
    private final Plane[] planes;

    SceneImage(int format, int width, int height, long timestamp, int bytesPerPixel, byte[]... planes) {
        this.format = format;
        this.width = width;
        this.height = height;
        this.timestamp = timestamp;
        this.planes = new Plane[planes.length];
        for (int i = 0; i < planes.length; i++) {
            final ByteBuffer buffer = ByteBuffer.wrap(planes[i]);
            final int rowStride = (i == 0 ? width : width / 2) * bytesPerPixel;
            this.planes[i] = new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return bytesPerPixel; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            };
        }
    }

    @Override public int getFormat() { return format; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return timestamp; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    @Override public void close() { }
}
