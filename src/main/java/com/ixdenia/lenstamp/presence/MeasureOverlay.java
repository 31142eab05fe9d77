/*
 * A view that paints one immutable Scene over the camera feed. setScene can be called off the UI
 * thread: the scene field is volatile and postInvalidateOnAnimation schedules the redraw. onDraw
 * reads the field once, so a frame never mixes two scenes. Each line is drawn as a wider
 * translucent stroke under a white one, then come the tap dots, then the label pills, then the
 * reticle at the view centre.
 */
package com.ixdenia.lenstamp.presence;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;

/**
 * Draws the measurement lines, their length labels, the pending tap dots and the centre
 * reticle on top of the camera feed.
 */
final class MeasureOverlay extends View {

    /**
     * Everything one frame draws: line segments in screen pixels (four floats each), one label
     * per segment, and dot centres (two floats each).
     */
    static final class Scene {
        /**
         * No lines and no dots; live -1 matches no index, and the reticle is drawn dashed.
         */
        static final Scene EMPTY = new Scene(new float[0], new String[0], new float[0], -1, false);

        /**
         * Four floats per line. onDraw counts lines by labels, so segments needs at least 4 ×
         * labels.length entries. The arrays are kept as passed, so callers must not change them
         * after setScene.
         */
        final float[] segments;
        final String[] labels;
        /**
         * Read in pairs; a trailing odd float is ignored.
         */
        final float[] dots;
        /** Index of the line drawn dashed with its label raised, or -1. */
        final int live;
        /** Whether the reticle is drawn solid rather than dashed. */
        final boolean reticleOn;

        Scene(float[] segments, String[] labels, float[] dots, int live, boolean reticleOn) {
            this.segments = segments;
            this.labels = labels;
            this.dots = dots;
            this.live = live;
            this.reticleOn = reticleOn;
        }
    }

    private volatile Scene scene = Scene.EMPTY;

    private final float density;
    /**
     * Drawn beneath each line at 5 dp against the line's 3 dp, which leaves a 1 dp dark edge on
     * each side.
     */
    private final Paint under = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint liveLine = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint reticleOn = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint reticleOff = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint reticleDot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF box = new RectF();

    MeasureOverlay(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;

        under.setStyle(Paint.Style.STROKE);
        under.setStrokeWidth(5f * density);
        under.setStrokeCap(Paint.Cap.ROUND);
        under.setColor(0x73000000);

        line.setStyle(Paint.Style.STROKE);
        line.setStrokeWidth(3f * density);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setColor(0xFFFFFFFF);

        // Copies the settings of line, then adds 10 dp dashes with 6 dp gaps.
        liveLine.set(line);
        liveLine.setPathEffect(new DashPathEffect(new float[]{10f * density, 6f * density}, 0f));

        dot.setColor(0xFFFFFFFF);
        // Outlines each dot at the same radius.
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(1.5f * density);
        ring.setColor(0x99000000);

        pill.setColor(0xF2FFFFFF);

        text.setColor(0xFF1D2748);
        text.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14f,
                context.getResources().getDisplayMetrics()));
        text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        text.setTextAlign(Paint.Align.CENTER);

        // Solid reticle when on, dashed and dimmed when off.
        reticleOn.setStyle(Paint.Style.STROKE);
        reticleOn.setStrokeWidth(2f * density);
        reticleOn.setColor(0xFFFFFFFF);
        reticleOff.set(reticleOn);
        reticleOff.setColor(0x80FFFFFF);
        reticleOff.setPathEffect(new DashPathEffect(new float[]{4f * density, 4f * density}, 0f));
        reticleDot.setColor(0xFFFFFFFF);
    }

    void setScene(Scene scene) {
        this.scene = scene;
        postInvalidateOnAnimation();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // One read of the volatile field, so all the loops below draw the same scene even if
        // setScene runs meanwhile.
        Scene s = scene;
        int n = s.labels.length;
        for (int i = 0; i < n; i++) {
            canvas.drawLine(s.segments[i * 4], s.segments[i * 4 + 1], s.segments[i * 4 + 2], s.segments[i * 4 + 3], under);
            canvas.drawLine(s.segments[i * 4], s.segments[i * 4 + 1], s.segments[i * 4 + 2], s.segments[i * 4 + 3],
                    i == s.live ? liveLine : line);
        }
        for (int j = 0; j + 1 < s.dots.length; j += 2) {
            canvas.drawCircle(s.dots[j], s.dots[j + 1], 5f * density, dot);
            canvas.drawCircle(s.dots[j], s.dots[j + 1], 5f * density, ring);
        }
        // Labels last, so no line is drawn over a label.
        for (int i = 0; i < n; i++) label(canvas, s, i);
        reticle(canvas, s.reticleOn);
    }

    /** Draws the centre reticle, with a centre dot when it is on. */
    private void reticle(Canvas canvas, boolean available) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        canvas.drawCircle(cx, cy, 13f * density, available ? reticleOn : reticleOff);
        if (available) canvas.drawCircle(cx, cy, 3f * density, reticleDot);
    }

    private void label(Canvas canvas, Scene s, int i) {
        // The label sits at the midpoint of the part of the line that is on screen.
        float w = getWidth();
        float h = getHeight();
        float tw = text.measureText(s.labels[i]);
        float ta = text.getTextSize();
        float pad = 10f * density;
        float padY = 6f * density;
        float bottom = h - 24f * density;
        float[] screen = new float[4];
        int i4 = i * 4;
        // Clips to the view itself, so a line wholly off screen gets no label and a partly visible
        // one is labelled at the middle of its visible part.
        if (!MeasureMath.clipRect(s.segments[i4], s.segments[i4 + 1], s.segments[i4 + 2], s.segments[i4 + 3],
                0f, 0f, w, h, screen)) return;
        float mx = (screen[0] + screen[2]) / 2f;
        // For the live line, the raise that follows is ta + 2 padY, exactly one pill height (2 ×
        // halfH), so its pill clears the dashed line.
        float my = (screen[1] + screen[3]) / 2f;
        // The live line's label is raised above its midpoint.
        if (i == s.live) my -= padY * 2 + ta;
        float halfW = tw / 2f + pad;
        float halfH = ta / 2f + padY;
        float margin = 24f * density;
        // Keep the pill inside the view, a margin away from each edge.
        float cx = Math.max(margin + halfW, Math.min(w - margin - halfW, mx));
        // As for cx, Math.max is applied last, so on a view too small for the pill plus margins
        // the top or left margin wins. The lower limit uses bottom, keeping the same 24 dp from
        // the lower edge.
        float cy = Math.max(margin + halfH, Math.min(bottom - halfH, my));
        box.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH);
        // A corner radius of half the height rounds the ends fully.
        canvas.drawRoundRect(box, halfH, halfH, pill);
        // Ascent is negative, so subtracting the average of descent and ascent centres the glyphs
        // vertically on cy.
        canvas.drawText(s.labels[i], cx, cy - (text.descent() + text.ascent()) / 2f, text);
    }
}
