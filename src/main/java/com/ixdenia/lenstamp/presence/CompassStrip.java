/*
 * Draws a horizontal compass tape. setHeading stores the bearing and invalidates the view, and
 * onDraw lays out 5-degree marks across a 120-degree window centred on it. Named points appear
 * every 45 degrees, numbers every 15, and short ticks in between, all fading toward the edges.
 * Paints are configured once in the constructor and only have their alpha changed per mark.
 */
package com.ixdenia.lenstamp.presence;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

/**
 * Compass heading strip: ticks and labels around the current heading sliding beneath a fixed
 * center caret.
 */
final class CompassStrip extends View {
    private static final int ACCENT = 0xFF3B82F6;
    /** Degrees either side of the heading shown. */
    private static final float HALF_SPAN = 60f;

    private final float density;
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint tick = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint degrees = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint marker = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path markerPath = new Path();
    private final RectF window = new RectF();
    /**
     * Stays NaN until the first setHeading. Until then onDraw draws nothing, not even the
     * background.
     */
    private float heading = Float.NaN;

    CompassStrip(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        fill.setColor(0xB80A0E1C);
        tick.setColor(0xCCFFFFFF);
        tick.setStrokeWidth(1.5f * density);
        label.setColor(0xFFFFFFFF);
        label.setTextAlign(Paint.Align.CENTER);
        label.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        label.setTextSize(13f * density);
        degrees.setColor(0xB8FFFFFF);
        degrees.setTextAlign(Paint.Align.CENTER);
        degrees.setTextSize(10f * density);
        marker.setColor(ACCENT);
        marker.setStrokeWidth(2.5f * density);
    }

    /** Sets the heading to show and redraws. */
    void setHeading(float next) {
        heading = next;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Float.isNaN(heading)) return;
        float w = getWidth();
        float h = getHeight();
        window.set(0, 0, w, h);
        canvas.drawRoundRect(window, h / 2f, h / 2f, fill);
        // The 120-degree window spans the full width, so a 360-px view gets 3 px per degree.
        float pxPerDeg = w / (HALF_SPAN * 2f);
        float cx = w / 2f;
        float bottom = h - 6f * density;
        // First 5-degree multiple at or left of the left edge.
        int d = (int) Math.floor((heading - HALF_SPAN) / 5f) * 5;
        while (d <= heading + HALF_SPAN) {
            float x = cx + (d - heading) * pxPerDeg;
            // Alpha falls linearly from 255 at the caret to about 12 at the edges. The 1.05 factor
            // keeps edge marks faintly visible instead of fully transparent.
            float fade = Math.max(0f, 1f - Math.abs(x - cx) / (cx * 1.05f));
            int alpha = (int) (255 * fade);
            // Normalizing before the modulo tests means d = -45 is labelled as 315 (NW).
            int norm = (int) Compass.normalize(d);
            if (norm % 45 == 0) {
                String name = Compass.point(norm);
                // setColor also resets alpha, so the fade alpha must be applied after it. North
                // alone gets the accent colour.
                label.setColor(norm == 0 ? ACCENT : 0xFFFFFFFF);
                label.setAlpha(alpha);
                canvas.drawText(name, x, h * 0.48f, label);
                tick.setAlpha(alpha);
                canvas.drawLine(x, bottom - 9f * density, x, bottom, tick);
            } else if (norm % 15 == 0) {
                degrees.setAlpha(alpha);
                canvas.drawText(String.valueOf(norm), x, h * 0.46f, degrees);
                tick.setAlpha(alpha);
                canvas.drawLine(x, bottom - 6f * density, x, bottom, tick);
            } else {
                // Minor 5-degree ticks get half the fade alpha.
                tick.setAlpha(alpha / 2);
                canvas.drawLine(x, bottom - 4f * density, x, bottom, tick);
            }
            d += 5;
        }
        // Center caret.
        markerPath.reset();
        markerPath.moveTo(cx - 6f * density, 0);
        markerPath.lineTo(cx + 6f * density, 0);
        markerPath.lineTo(cx, 7f * density);
        markerPath.close();
        canvas.drawPath(markerPath, marker);
        // The caret and its line are drawn last, so they sit on top of the marks.
        canvas.drawLine(cx, 0, cx, h, marker);
    }
}
