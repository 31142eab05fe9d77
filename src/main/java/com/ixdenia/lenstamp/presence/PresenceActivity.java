/*
 * The native capture screen. It opens an ARCore session and, as the GL renderer, feeds every
 * frame to PresenceRecorder (scan), BackForthGuide (walking prompt), PointRenderer (live points),
 * TargetDetector (class gate, when classes are asked for) and MeasureSession (lines at the
 * reticle). The compass and GPS feed the recorder and the CompassStrip. Done, or the time limit,
 * ends the live phase at MeasureSession's Capture; the ReviewPanel then offers Retake and Use.
 * Use writes the result JSON to a file in the cache folder and hands its path back; every other
 * way out hands back a status alone.
 */
package com.ixdenia.lenstamp.presence;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Config;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.core.exceptions.CameraNotAvailableException;
import com.google.ar.core.exceptions.UnavailableException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own GL renderer, compass listener and GPS listener. onDrawFrame and
 * onCapture run on the GL thread. Sensor and location callbacks feed the recorder and the strip.
 * Button clicks, refresh and the review run on the UI thread. The two threads meet through live
 * and through the work handed to runOnUiThread.
 */
public class PresenceActivity extends Activity
        implements GLSurfaceView.Renderer, SensorEventListener, LocationListener {

    /** Share of each new compass reading taken into the shown heading. */
    private static final float HEADING_ALPHA = 0.2f;

    /** The camera texture drawn over the whole view, its corners mapped by ARCore. */
    private static final String BACKGROUND_VERTEX =
            "attribute vec4 a_Position;\nattribute vec2 a_TexCoord;\nvarying vec2 v_TexCoord;\n"
                    + "void main() { gl_Position = a_Position; v_TexCoord = a_TexCoord; }\n";
    /**
     * The camera image arrives as an external OES texture, so this shader needs the image_external
     * extension and a samplerExternalOES; a plain sampler2D would not read it.
     */
    private static final String BACKGROUND_FRAGMENT =
            "#extension GL_OES_EGL_image_external : require\nprecision mediump float;\n"
                    + "varying vec2 v_TexCoord;\nuniform samplerExternalOES u_Texture;\n"
                    + "void main() { gl_FragColor = texture2D(u_Texture, v_TexCoord); }\n";
    /**
     * Corners in normalized device coordinates, ordered bottom-left, bottom-right, top-left,
     * top-right, so four vertices drawn as a triangle strip cover the whole view; the same array
     * is what ARCore maps to texture coordinates each frame.
     */
    private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};

    /**
     * Time limit of the live phase, compared with the recorder's elapsed time on each frame; 30
     * 000 unless the intent says otherwise.
     */
    private int maxDurationMs;
    private Session session;
    private PresenceRecorder recorder;
    private MeasureSession measure;
    private BackForthGuide guide;
    private final PointRenderer pointRenderer = new PointRenderer();
    private TargetDetector detector;
    /**
     * Null when the caller asked for no classes; detector then stays null too.
     */
    private String[] detectClasses;
    /**
     * Last box sequence number seen from the detector; the box is handed to the recorder only when
     * this number changes.
     */
    private int boxSeq;
    /**
     * Both depth strings are copied into the result JSON as they were set in onCreate.
     */
    private String depthMode;
    private String depthAvailability;

    private SensorManager sensorManager;
    private LocationManager locationManager;
    /**
     * NaN until the first rotation event; it is the previous value Compass.smooth starts from.
     */
    private float heading = Float.NaN;
    /**
     * Zero until the first GPS fix, so headings before it are magnetic; trueNorth tells the
     * recorder which kind it gets.
     */
    private float declination;
    private boolean trueNorth;

    private float density;
    private FrameLayout root;
    private GLSurfaceView glView;
    private MeasureOverlay overlay;
    private CompassStrip strip;
    private TextView progressText, promptText, hintText, measureText;
    private TextView addButton, undoButton, doneButton;
    private ReviewPanel review;
    /**
     * Last summary drawn; refresh skips the measure texts and buttons while it is equal, and null
     * forces a redraw.
     */
    private MeasureSession.Summary shownSummary;

    // GL thread state.
    private int viewWidth, viewHeight, displayRotation;
    private int backgroundProgram;
    private final FloatBuffer quad = floatBuffer(QUAD);
    /**
     * Eight texture coordinates, refilled by drawBackground on every frame.
     */
    private final FloatBuffer texCoords = floatBuffer(new float[8]);
    /**
     * Volatile because the GL thread clears it at capture and the UI thread sets it again on
     * Retake, while onDrawFrame reads it.
     */
    private volatile boolean live = true;
    /**
     * Makes the time limit post DONE once only, even though capture may come frames later.
     */
    private boolean timeUp;
    /**
     * ARCore frame timestamp in nanoseconds, the clock that elapsedMs measures against.
     */
    private long lastFrameNs;
    /**
     * Fixed at capture, so time spent in the review does not count toward the reported duration.
     */
    private long durationMs;

    // The capture under review.
    private List<float[]> captureLines = new ArrayList<>();
    private JSONObject photoJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        maxDurationMs = in.getIntExtra("maxDurationMs", 30_000);
        float enoughBaselineM = in.getFloatExtra("enoughBaselineM", PresenceRecorder.DEFAULT_ENOUGH_BASELINE_M);
        try {
            // isSupported is also true when ARCore is missing or too old; then the Session
            // constructor throws UnavailableException, which lands in the catch as well.
            session = ArCoreApk.getInstance().checkAvailability(this).isSupported() ? new Session(this) : null;
        } catch (UnavailableException | RuntimeException e) {
            session = null;
        }
        // Returning before the screen is built leaves glView, measure and the managers null, which
        // is why the later lifecycle and GL methods check session first.
        if (session == null) {
            unavailable();
            return;
        }
        recorder = new PresenceRecorder(in.getIntExtra("enoughPoints", PresenceRecorder.DEFAULT_ENOUGH_POINTS),
                enoughBaselineM, in.getIntExtra("minTrackedFrames", PresenceRecorder.DEFAULT_MIN_TRACKED_FRAMES));
        Config config = new Config(session);
        // Depth is asked for only where the device supports it; the recorder and the result both
        // learn which mode was chosen.
        boolean depth = session.isDepthModeSupported(Config.DepthMode.AUTOMATIC);
        config.setDepthMode(depth ? Config.DepthMode.AUTOMATIC : Config.DepthMode.DISABLED);
        session.configure(config);
        recorder.setDepthEnabled(depth);
        depthMode = config.getDepthMode().name();
        depthAvailability = depth ? "supported" : "unsupported";
        // The back camera's image stands upright after 90 degrees in portrait, less the display's turn.
        displayRotation = getWindowManager().getDefaultDisplay().getRotation();
        // Java's % keeps the sign, so the value is shifted back into 0..359: ROTATION_0 gives 90,
        // ROTATION_90 gives 0, and ROTATION_270 gives -180, then 180.
        recorder.setImageRotation(((90 - displayRotation * 90) % 360 + 360) % 360);
        measure = new MeasureSession();
        guide = new BackForthGuide(enoughBaselineM);
        detectClasses = in.getStringArrayExtra("detectClasses");
        if (detectClasses != null) {
            // The detector gets the same image turn as the recorder; the minimum score defaults to
            // 0.5.
            detector = TargetDetector.create(this, detectClasses, in.getFloatExtra("minClassScore", 0.5f),
                    recorder.imageRotationDeg());
            // Defaults are 3 frames with the class and a soft gate after 10 000 ms.
            recorder.setDetector(detector, in.getIntExtra("minClassFrames", 3),
                    in.getLongExtra("softGateAfterMs", 10_000));
        }
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // The screen is built last because its first refresh reads recorder, guide and measure.
        buildScreen(in.getStringExtra("title"), in.getStringExtra("subject"), in.getStringExtra("label"));
    }

    private void buildScreen(String title, String subject, String label) {
        // Pixels per dp, used for every size on this screen and for the point size on the GL
        // thread.
        density = getResources().getDisplayMetrics().density;
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        glView = new GLSurfaceView(this);
        glView.setEGLContextClientVersion(2);
        // setRenderer starts the GL thread that calls onSurfaceCreated, onSurfaceChanged and
        // onDrawFrame on this activity.
        glView.setRenderer(this);
        root.addView(glView);
        overlay = new MeasureOverlay(this);
        root.addView(overlay);

        // The default target box, outlined, with its label.
        TextView box = new TextView(this);
        box.setText(label);
        box.setTextColor(Color.WHITE);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        GradientDrawable outline = new GradientDrawable();
        outline.setStroke((int) (2 * density), 0xCCFFFFFF);
        outline.setCornerRadius(12 * density);
        box.setBackground(outline);
        // The box starts at 0 by 0 and takes its real size from the layout listener below.
        root.addView(box, new FrameLayout.LayoutParams(0, 0, Gravity.CENTER));
        // Sizes the box as the recorder's BOX_W and BOX_H shares of the root, so the outline on
        // screen matches the box the recorder uses.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) box.getLayoutParams();
            int w = (int) ((r - l) * PresenceRecorder.BOX_W), h = (int) ((b - t) * PresenceRecorder.BOX_H);
            // Changing the size triggers another layout and so this listener again; the comparison
            // ends that loop once the size holds.
            if (lp.width != w || lp.height != h) {
                lp.width = w;
                lp.height = h;
                // requestLayout is posted, not called, because this runs inside a layout pass.
                box.post(box::requestLayout);
            }
        });

        LinearLayout top = new LinearLayout(this);
        top.setOrientation(LinearLayout.VERTICAL);
        if (title != null) top.addView(ReviewPanel.text(this, title, density));
        if (subject != null) top.addView(ReviewPanel.text(this, subject, density));
        strip = new CompassStrip(this);
        // The compass strip is 36 dp high.
        top.addView(strip, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (36 * density)));
        progressText = ReviewPanel.text(this, "", density);
        promptText = ReviewPanel.text(this, "", density);
        hintText = ReviewPanel.text(this, "", density);
        top.addView(progressText);
        top.addView(promptText);
        top.addView(hintText);
        root.addView(top, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));

        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        measureText = ReviewPanel.text(this, "", density);
        measureText.setGravity(Gravity.CENTER);
        bottom.addView(measureText);
        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        // Clicks run on the UI thread and only post a command to measure; the session is never
        // touched here.
        undoButton = ReviewPanel.button(this, "Undo", v -> measure.post(MeasureSession.Cmd.UNDO), density);
        addButton = ReviewPanel.button(this, "Add", v -> measure.post(MeasureSession.Cmd.ADD), density);
        doneButton = ReviewPanel.button(this, "Done", v -> measure.post(MeasureSession.Cmd.DONE), density);
        buttons.addView(undoButton);
        buttons.addView(addButton);
        buttons.addView(doneButton);
        bottom.addView(buttons);
        root.addView(bottom, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);
        // One refresh before the first frame fills the texts and sets the buttons' enabled state.
        refresh();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (session == null) return;
        try {
            // If the camera cannot be opened, the session is closed and the caller gets the
            // unavailable status instead of an empty screen.
            session.resume();
        } catch (CameraNotAvailableException e) {
            session.close();
            session = null;
            unavailable();
            return;
        }
        // The GL thread resumes only after the session runs, so update is not called on a paused
        // session.
        glView.onResume();
        Sensor rotation = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Without a rotation-vector sensor the heading simply stays NaN.
        if (rotation != null) sensorManager.registerListener(this, rotation, SensorManager.SENSOR_DELAY_UI);
        // Location is used only when fine location is already granted; this activity never asks
        // for it.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // One GPS update a second, with no minimum distance.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this);
            } catch (IllegalArgumentException | SecurityException noGps) {
                // The scan goes on without a location.
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (session == null) return;
        // glView.onPause waits for the GL thread to pause, so no frame calls update after the
        // session pauses.
        glView.onPause();
        session.pause();
        sensorManager.unregisterListener(this);
        locationManager.removeUpdates(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The detector's worker also goes when onResume has already closed the session.
        if (detector != null) detector.close();
        if (session == null) return;
        // The measure session is released before the session it drew frames from is closed.
        measure.release();
        session.close();
    }

    /** No AR here: a status without a file. */
    private void unavailable() {
        setResult(RESULT_CANCELED, new Intent().putExtra("status", "unavailable"));
        finish();
    }

    @Override
    public void onBackPressed() {
        // Back during the live phase or the review writes no file.
        setResult(RESULT_CANCELED, new Intent().putExtra("status", "cancelled"));
        finish();
    }

    // ── Compass and GPS ───────────────────────────────────────────────────────────────────────

    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] r = new float[9];
        // r becomes the 3 by 3 rotation matrix of the device from the rotation vector.
        SensorManager.getRotationMatrixFromVector(r, event.values);
        heading = Compass.smooth(heading, Compass.heading(r) + declination, HEADING_ALPHA);
        // The fifth value is the heading accuracy in radians, -1 when the sensor has none.
        float accuracy = event.values.length > 4 && event.values[4] >= 0
                ? (float) Math.toDegrees(event.values[4]) : Float.NaN;
        strip.setHeading(heading);
        recorder.setHeading(heading, trueNorth, accuracy);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onLocationChanged(Location location) {
        // Declination is worked out from the first fix only; later fixes just update the
        // recorder's location.
        if (!trueNorth) {
            // GeomagneticField takes the time in epoch milliseconds, which is what
            // Location.getTime returns.
            declination = new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(),
                    (float) location.getAltitude(), location.getTime()).getDeclination();
            trueNorth = true;
        }
        recorder.setLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                location.getTime());
    }

    // ── GL thread ─────────────────────────────────────────────────────────────────────────────

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // ARCore writes each camera image into this texture during update, and drawBackground
        // samples it.
        if (session != null) session.setCameraTextureName(texture[0]);
        backgroundProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(backgroundProgram, PointRenderer.compile(GLES20.GL_VERTEX_SHADER, BACKGROUND_VERTEX));
        GLES20.glAttachShader(backgroundProgram, PointRenderer.compile(GLES20.GL_FRAGMENT_SHADER, BACKGROUND_FRAGMENT));
        GLES20.glLinkProgram(backgroundProgram);
        // GL objects belong to the context, so the point renderer creates its own here, on the GL
        // thread.
        pointRenderer.createOnGlThread();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        GLES20.glViewport(0, 0, width, height);
        viewWidth = width;
        viewHeight = height;
        // ARCore needs the view size and turn so that transformCoordinates2d and its projection
        // match what is on screen.
        if (session != null) session.setDisplayGeometry(displayRotation, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The clear runs even when nothing else does, so after capture the GL view shows black
        // beneath the review.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        if (session == null || !live) return;
        Frame frame;
        try {
            // A failed update skips this frame; the next call tries again.
            frame = session.update();
        } catch (CameraNotAvailableException | RuntimeException e) {
            return;
        }
        drawBackground(frame);
        lastFrameNs = frame.getTimestamp();
        // The recorder sees the frame first; the detector, guide, points and time check then read
        // what it holds.
        recorder.onFrame(frame, viewWidth, viewHeight);
        if (detector != null) {
            detector.offer(frame);
            int seq = detector.boxSeq();
            if (seq != boxSeq) {
                boxSeq = seq;
                recorder.setTargetBox(detector.latestBox());
            }
        }
        float[] position = recorder.cameraPosition(), forward = recorder.cameraForward();
        // The guide waits until the recorder has both a camera position and a direction.
        if (position != null && forward != null) guide.update(position, forward);
        // Points are drawn 6 dp across, scaled to pixels.
        pointRenderer.draw(frame.getCamera(), recorder, 6f * density);
        // Reaching the limit posts DONE, the same command as the Done button, so capture follows
        // the usual path through measure.
        if (!timeUp && recorder.elapsedMs(lastFrameNs) >= maxDurationMs) {
            timeUp = true;
            measure.post(MeasureSession.Cmd.DONE);
        }
        MeasureSession.Capture capture = measure.onFrame(frame, viewWidth, viewHeight, overlay);
        if (capture != null) {
            // live is cleared before onCapture, so the following frames return early while the
            // photo is encoded on this thread.
            live = false;
            onCapture(capture);
        }
        // The texts are refreshed on the UI thread after every live frame.
        runOnUiThread(this::refresh);
    }

    private void drawBackground(Frame frame) {
        float[] uv = new float[8];
        // The four view corners are mapped to camera-texture coordinates, which takes the crop and
        // turn of the camera image into account.
        frame.transformCoordinates2d(Coordinates2d.OPENGL_NORMALIZED_DEVICE_COORDINATES, QUAD,
                Coordinates2d.TEXTURE_NORMALIZED, uv);
        texCoords.put(uv).position(0);
        // Depth test and depth writes are off while the background is drawn, so it cannot hide the
        // points drawn after it; both are turned back on at the end.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthMask(false);
        GLES20.glUseProgram(backgroundProgram);
        int position = GLES20.glGetAttribLocation(backgroundProgram, "a_Position");
        int texCoord = GLES20.glGetAttribLocation(backgroundProgram, "a_TexCoord");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 0, texCoords);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnableVertexAttribArray(texCoord);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
        GLES20.glDisableVertexAttribArray(texCoord);
        GLES20.glDepthMask(true);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    private static FloatBuffer floatBuffer(float[] values) {
        // glVertexAttribPointer needs a direct buffer in native byte order; QUAD's eight floats
        // take 32 bytes.
        FloatBuffer b = ByteBuffer.allocateDirect(values.length * Float.BYTES)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewinding to 0 makes GL read from the first value.
        b.put(values).position(0);
        return b;
    }

    /** Ends the live phase: the photo (or the keyframe), the moment and the location, then the review. */
    private void onCapture(MeasureSession.Capture capture) {
        durationMs = recorder.elapsedMs(lastFrameNs);
        ReviewPanel.Photo photo = null;
        JSONObject json = null;
        // The review Photo takes fx, fy, cx and cy back out of the JSON that is saved, so the
        // lines drawn in the review use the same numbers as the result.
        if (capture.photo != null) {
            CameraPhoto.Shot shot = CameraPhoto.encode(capture.photo, CameraPhoto.MAX_EDGE, CameraPhoto.QUALITY);
            recorder.setCapturedAt(capture.atMs);
            try {
                json = CameraPhoto.describe(shot, capture.focal, capture.principal, capture.pose,
                        recorder.imageRotationDeg());
                json.put("jpegBase64", CameraPhoto.base64(shot.jpeg));
                photo = new ReviewPanel.Photo(shot.jpeg, shot.width, shot.height, json.getDouble("fx"),
                        json.getDouble("fy"), json.getDouble("cx"), json.getDouble("cy"), capture.pose,
                        recorder.imageRotationDeg());
            } catch (JSONException e) {
                // If the JSON fails, photo stays null too, and the review falls back to the
                // recorder's keyframe.
                json = null;
            }
        } else {
            // Without a photo, the capture time comes from the recorder's keyframe.
            recorder.useKeyframeTime();
        }
        recorder.freeze();
        // The array locked here is the location shown in the review.
        double[] location = recorder.lockLocation();
        ReviewPanel.Photo shown = photo != null ? photo : recorder.reviewKeyframe();
        // json is reassigned above, so a final copy is needed for the lambda.
        JSONObject described = json;
        runOnUiThread(() -> showReview(shown, capture.lines, location, described));
    }

    // ── UI thread ─────────────────────────────────────────────────────────────────────────────

    private void refresh() {
        // While the review is showing, the live texts are left as they are.
        if (review != null) return;
        // Progress is a share from 0 to 1; 0.427 shows as "Scanned 43%".
        progressText.setText(String.format(Locale.US, "Scanned %d%%", Math.round(recorder.progress() * 100)));
        // The prompt stays empty until the guide has started.
        promptText.setText(guide.started()
                ? String.format(Locale.US, "%s  %d%%  strokes %d",
                        guide.step() == BackForthGuide.Step.BACK ? "Step back" : "Come closer",
                        Math.round(guide.position() * 100), guide.strokes())
                : "");
        // The class hint wins over the tracking hint; with both satisfied the line is empty.
        hintText.setText(!recorder.classReady() ? "Looking for " + String.join(", ", detectClasses)
                : !recorder.trackingUsable() ? "Move slowly and keep the place in view" : "");
        MeasureSession.Summary s = measure.summary();
        if (s.equals(shownSummary)) return;
        shownSummary = s;
        String reason;
        switch (s.reason) {
            case NOT_TRACKING: reason = "Hold on, tracking"; break;
            case NO_SURFACE: reason = "Aim at a surface"; break;
            case TOO_FAR: reason = "Too far, come closer"; break;
            default: reason = ""; break;
        }
        // For example "1 line" alone, or "3 lines  ·  Aim at a surface".
        measureText.setText(s.lines + (s.lines == 1 ? " line" : " lines") + (reason.isEmpty() ? "" : "  ·  " + reason));
        addButton.setEnabled(s.canAdd && s.reticleOn());
        undoButton.setEnabled(s.hasOpen || s.lines > 0);
        // Done stays disabled while the summary's holding flag is set.
        doneButton.setEnabled(!s.holding);
    }

    private void showReview(ReviewPanel.Photo photo, List<float[]> lines, double[] location, JSONObject json) {
        // Kept for use(), which builds the measure block from these lines and this JSON.
        captureLines = lines;
        photoJson = json;
        review = new ReviewPanel(this, photo, lines, location, v -> retake(), v -> use());
        root.addView(review);
    }

    /** Back to the live view; the lines stay, and the next Done takes a fresh photo. */
    private void retake() {
        root.removeView(review);
        review = null;
        // Clearing shownSummary makes the next refresh redraw the measure texts and buttons.
        shownSummary = null;
        measure.reopen();
        // live is set last, after measure has reopened, so the GL thread restarts on a reopened
        // session.
        live = true;
    }

    private void use() {
        // Both checks must pass for "captured"; anything less is reported as "partial".
        String status = recorder.satisfied() && recorder.trackingUsable() ? "captured" : "partial";
        try {
            // The measure block is added only when at least one line was measured.
            JSONObject result = captureLines.isEmpty()
                    ? recorder.buildResult(status, depthMode, depthAvailability, durationMs)
                    : recorder.buildResult(status, depthMode, depthAvailability, durationMs, measureJson());
            // A new temporary file in the cache folder; readAndDelete reads it back and removes
            // it.
            File file = File.createTempFile("presence-", ".json", getCacheDir());
            try (OutputStream out = new FileOutputStream(file)) {
                out.write(result.toString().getBytes(StandardCharsets.UTF_8));
            }
            setResult(RESULT_OK, new Intent().putExtra("resultPath", file.getAbsolutePath()));
        } catch (JSONException | IOException e) {
            // A JSON or file failure still finishes, with status "error" and no path.
            setResult(RESULT_CANCELED, new Intent().putExtra("status", "error"));
        }
        finish();
    }

    /** capture.measure: the lines in world metres, their lengths and the photo they were taken with. */
    private JSONObject measureJson() throws JSONException {
        JSONArray lines = new JSONArray();
        JSONArray lengths = new JSONArray();
        for (float[] l : captureLines) {
            lines.put(CameraPhoto.floats(l, 1f, 4));
            lengths.put(CameraPhoto.round(ReviewPanel.length(l), 4));
        }
        JSONObject measure = new JSONObject();
        measure.put("lines", lines);
        measure.put("lengthsM", lengths);
        // The photo block appears only when its JSON was built at capture.
        if (photoJson != null) measure.put("photo", photoJson);
        return measure;
    }

    /** The file's UTF-8 text, then the file is gone; an empty string when it can't be read. */
    static String readAndDelete(String path) {
        File file = new File(path);
        try (FileInputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Reads until read returns -1 at end of file; the 8 KB buffer is never empty, so read
            // does not return 0.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        } finally {
            // The file is deleted in finally, whether or not reading worked.
            file.delete();
        }
    }
}
