/*
 * The review after a capture: the photo turned upright with the measured lines drawn on it and
 * labelled with their lengths in one shared unit, the location of the capture, and the buttons
 * Retake and Use. The lines are projected into the photo through its own intrinsics and pose, so
 * they land where they were measured.
 */
package com.ixdenia.lenstamp.presence;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

final class ReviewPanel extends LinearLayout {
    static final int ACCENT = 0xFF3B82F6;
    static final int PANEL = 0xE60A0E1C;

    /** A photo to review: the JPEG as taken, its pinhole, its camera-to-world pose and its turn upright. */
    static final class Photo {
        final byte[] jpeg;
        final int width, height;
        final double fx, fy, cx, cy;
        final float[] camToWorld;
        final int rotationDeg;

        Photo(byte[] jpeg, int width, int height, double fx, double fy, double cx, double cy,
              float[] camToWorld, int rotationDeg) {
            this.jpeg = jpeg;
            this.width = width;
            this.height = height;
            this.fx = fx;
            this.fy = fy;
            this.cx = cx;
            this.cy = cy;
            this.camToWorld = camToWorld;
            this.rotationDeg = rotationDeg;
        }
    }

    /**
     * @param lines world lines {ax, ay, az, bx, by, bz} in metres
     * @param location {lat, lon, accuracyM}, or null without a fix
     */
    ReviewPanel(Context context, Photo photo, List<float[]> lines, double[] location,
                View.OnClickListener retake, View.OnClickListener use) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        setOrientation(VERTICAL);
        setBackgroundColor(Color.BLACK);
        Bitmap shown = photo == null ? null : render(photo, lines, density);
        if (shown != null) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageBitmap(shown);
            addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        } else {
            TextView none = text(context, "No photo", density);
            none.setGravity(Gravity.CENTER);
            addView(none, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        }
        TextView where = text(context, location == null ? "No location"
                : Compass.coordinates(location[0], location[1]) + "  " + Compass.accuracy((float) location[2]),
                density);
        where.setGravity(Gravity.CENTER);
        addView(where, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER);
        buttons.addView(button(context, "Retake", retake, density));
        buttons.addView(button(context, "Use", use, density));
        addView(buttons, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** The photo turned upright, with each line and its length drawn on it; null if it can't be decoded. */
    static Bitmap render(Photo photo, List<float[]> lines, float density) {
        Bitmap decoded = BitmapFactory.decodeByteArray(photo.jpeg, 0, photo.jpeg.length);
        if (decoded == null) return null;
        Matrix turn = new Matrix();
        turn.postRotate(photo.rotationDeg);
        Bitmap bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), turn, true)
                .copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(bitmap);
        float unit = Math.max(1f, bitmap.getWidth() / 360f);
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        line.setStrokeWidth(3f * unit);
        line.setColor(Color.WHITE);
        Paint pill = new Paint(Paint.ANTI_ALIAS_FLAG);
        pill.setColor(0xF2FFFFFF);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(0xFF1D2748);
        text.setTextSize(14f * unit);
        text.setTextAlign(Paint.Align.CENTER);
        double[] metres = new double[lines.size()];
        for (int i = 0; i < metres.length; i++) metres[i] = length(lines.get(i));
        String[] labels = MeasureMath.formatLengths(metres);
        double[] px = new double[4];
        for (int i = 0; i < labels.length; i++) {
            if (!MeasureMath.projectLine(start(lines.get(i)), end(lines.get(i)), photo.camToWorld,
                    photo.fx, photo.fy, photo.cx, photo.cy, photo.width, photo.height, photo.rotationDeg, px)) continue;
            canvas.drawLine((float) px[0], (float) px[1], (float) px[2], (float) px[3], line);
            float halfW = text.measureText(labels[i]) / 2f + 8f * unit, halfH = text.getTextSize() / 2f + 5f * unit;
            // The label stands one pill height above the line's middle, so a short line stays in sight.
            float mx = (float) (px[0] + px[2]) / 2f, my = (float) (px[1] + px[3]) / 2f - 2f * halfH;
            canvas.drawRoundRect(new RectF(mx - halfW, my - halfH, mx + halfW, my + halfH), halfH, halfH, pill);
            canvas.drawText(labels[i], mx, my - (text.descent() + text.ascent()) / 2f, text);
        }
        return bitmap;
    }

    /** Metres between the ends of a world line {ax, ay, az, bx, by, bz}. */
    static double length(float[] line) {
        return MeasureMath.distance(start(line), end(line));
    }

    private static float[] start(float[] line) {
        return Arrays.copyOfRange(line, 0, 3);
    }

    private static float[] end(float[] line) {
        return Arrays.copyOfRange(line, 3, 6);
    }

    /** White text on the dark panel. */
    static TextView text(Context context, String value, float density) {
        TextView t = new TextView(context);
        t.setText(value);
        t.setTextColor(Color.WHITE);
        t.setTextSize(15f);
        t.setBackgroundColor(PANEL);
        int pad = (int) (8 * density);
        t.setPadding(pad, pad / 2, pad, pad / 2);
        return t;
    }

    /** A text button: white on the accent colour, dimmed while disabled. */
    static TextView button(Context context, String label, View.OnClickListener click, float density) {
        TextView b = new TextView(context) {
            @Override
            public void setEnabled(boolean enabled) {
                super.setEnabled(enabled);
                setAlpha(enabled ? 1f : 0.4f);
            }
        };
        b.setText(label);
        b.setTextColor(Color.WHITE);
        b.setTextSize(16f);
        b.setGravity(Gravity.CENTER);
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(ACCENT);
        shape.setCornerRadius(24f * density);
        b.setBackground(shape);
        int pad = (int) (16 * density);
        b.setPadding(pad, 0, pad, 0);
        ButtonRole.apply(b, label, density);
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
        b.setLayoutParams(lp);
        return b;
    }
}
