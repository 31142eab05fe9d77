/*
 * Draws up to MAX_POINTS world-space points as round sprites coloured by depth. createOnGlThread
 * compiles and links the shader program once and caches its attribute and uniform locations. Each
 * draw then refills the shared direct vertex buffer from PresenceRecorder, builds the
 * view-projection matrix from the ARCore camera, and makes one GL_POINTS call with blending on.
 * All culling and colouring happen in the vertex shader, so the CPU only copies positions.
 */
package com.ixdenia.lenstamp.presence;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.google.ar.core.Camera;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the point cloud, tinted by depth. Points are in WORLD space; the colour is
 *
 * <pre>
 *   channel(n) = 0.5 - 0.425 * clamp(3 - |mod(n + hue/30, 12) - 6|, -1, 1)
 *   → rgb = (channel(0), channel(8), channel(4))
 * </pre>
 *
 * with hue = 220 × clamp((depth − 1) / 4, 0, 1), where depth is the view-space depth from
 * the camera.
 *
 * Only points inside the ±0.8 / ±0.45 NDC box and within the 0.2–10 m depth band are drawn.
 */
final class PointRenderer {

    /** Most points drawn per frame; the vertex buffer holds this many xyz triples. */
    static final int MAX_POINTS = 6000;

    /**
     * Depth is clip.w, the distance along the view axis. For the hue, a depth of 3 m gives (3-1)/4
     * = 0.5, so hue 110; depths of 1 m or less give 0, and 5 m or more give 220. Rejected points
     * are moved outside clip space because a vertex shader cannot discard.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 u_ViewProjection;\n"
                    + "uniform vec2 u_Box;\n"
                    + "uniform float u_PointSize;\n"
                    + "attribute vec3 a_Position;\n"
                    + "varying vec3 v_Color;\n"
                    + "float channel(float n, float hue) {\n"
                    + "  float k = mod(n + hue / 30.0, 12.0);\n"
                    + "  return 0.5 - 0.425 * max(-1.0, min(k - 3.0, min(9.0 - k, 1.0)));\n"
                    + "}\n"
                    + "void main() {\n"
                    + "  vec4 clip = u_ViewProjection * vec4(a_Position, 1.0);\n"
                    + "  float depth = clip.w;\n"
                    + "  vec2 ndc = clip.xy / max(depth, 0.0001);\n"
                    + "  bool inside = depth >= 0.2 && depth <= 10.0\n"
                    + "      && abs(ndc.x) <= u_Box.x && abs(ndc.y) <= u_Box.y;\n"
                    // Outside the clip volume, so a rejected point is culled.
                    + "  gl_Position = inside ? clip : vec4(2.0, 2.0, 2.0, 1.0);\n"
                    + "  gl_PointSize = u_PointSize;\n"
                    + "  float hue = clamp((depth - 1.0) / 4.0, 0.0, 1.0) * 220.0;\n"
                    + "  v_Color = vec3(channel(0.0, hue), channel(8.0, hue), channel(4.0, hue));\n"
                    + "}\n";

    /**
     * gl_PointCoord is turned into a radius r, 0 at the centre and 1 at the edge. Fragments past 1
     * are discarded, the colour blends to white between 0.62 and 0.78, and alpha fades from 0.95
     * to 0 between 0.85 and 1.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n"
                    + "varying vec3 v_Color;\n"
                    + "void main() {\n"
                    + "  float r = length(gl_PointCoord - vec2(0.5)) * 2.0;\n"
                    + "  if (r > 1.0) discard;\n"
                    // Round point with a white rim and a soft outer edge.
                    + "  vec3 color = mix(v_Color, vec3(1.0), smoothstep(0.62, 0.78, r));\n"
                    + "  gl_FragColor = vec4(color, (1.0 - smoothstep(0.85, 1.0, r)) * 0.95);\n"
                    + "}\n";

    /**
     * A native-order direct buffer that glVertexAttribPointer reads from the client side; at 3
     * floats of 4 bytes per point, 6000 points take 72,000 bytes.
     */
    private final FloatBuffer vertices = ByteBuffer
            .allocateDirect(3 * Float.BYTES * MAX_POINTS)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer();

    private final float[] view = new float[16];
    private final float[] projection = new float[16];
    private final float[] viewProjection = new float[16];
    private int program;
    private int positionAttrib;
    private int viewProjectionUniform;
    private int boxUniform;
    private int pointSizeUniform;

    /** Must run on the GL thread, once, before the first {@link #draw}. */
    void createOnGlThread() {
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        positionAttrib = GLES20.glGetAttribLocation(program, "a_Position");
        viewProjectionUniform = GLES20.glGetUniformLocation(program, "u_ViewProjection");
        boxUniform = GLES20.glGetUniformLocation(program, "u_Box");
        pointSizeUniform = GLES20.glGetUniformLocation(program, "u_PointSize");
    }

    void draw(Camera camera, PresenceRecorder rec, float pointSizePx) {
        // clear resets the buffer before fillPoints writes into it, and the position is set back
        // to 0 afterwards so GL reads from the first vertex; n is the count fillPoints reports.
        vertices.clear();
        final int n = rec.fillPoints(vertices, MAX_POINTS);
        if (n == 0) return;
        vertices.position(0);

        camera.getViewMatrix(view, 0);
        // Uses the same 0.1 to 100 m clip planes as the measure overlay.
        camera.getProjectionMatrix(projection, 0, MeasureMath.NEAR_M, MeasureMath.FAR_M);
        Matrix.multiplyMM(viewProjection, 0, projection, 0, view, 0);

        // Points draw over everything; afterwards the depth test is left enabled and blending
        // disabled, whatever their state was before.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(program);
        GLES20.glUniformMatrix4fv(viewProjectionUniform, 1, false, viewProjection, 0);
        // Half-extents of the visible box in NDC: points outside |x| ≤ 0.8 and |y| ≤ 0.45 are
        // culled.
        GLES20.glUniform2f(boxUniform, PresenceRecorder.BOX_W, PresenceRecorder.BOX_H);
        GLES20.glUniform1f(pointSizeUniform, pointSizePx);
        GLES20.glVertexAttribPointer(positionAttrib, 3, GLES20.GL_FLOAT,
                false, 0, vertices);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, n);
        GLES20.glDisableVertexAttribArray(positionAttrib);

        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    static int compile(int type, String source) {
        final int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
