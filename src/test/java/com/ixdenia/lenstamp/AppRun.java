/*
 * The run example (README's start command): starts MainActivity under Robolectric and plays the
 * parts that are not the app's: the web page that calls Presence, the user's taps, the GL thread,
 * the phone's compass and GPS. It prints every object that the call resolves as one JSON line,
 * with base64 values cut to their first 16 characters and their length.
 *
 *   mvn -q test -Dtest=AppRun -Dcall=capture -Dscene=stubs/scenes/room.json -Doptions='{}'
 *       -Dpermission=grant -Dtaps=40:Add,70:Add,100:Done,review:Use -Dframes=400 -Dout=target/run
 *
 * Job tests make their own AppRun, set its fields and call start().
 */
package com.ixdenia.lenstamp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.getcapacitor.JSObject;
import com.ixdenia.lenstamp.presence.PresenceActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSensor;

/**
 * The public fields up to recreate are the inputs that start() reads. start() fills resolved,
 * main, launched and capture, so a test reads them once start() returns.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    /**
     * The Presence method name that is passed to callPluginMethod.
     */
    public String call = "isAvailable";
    /**
     * The path of the scene JSON. start() hands it on as the arcore.scene system property and
     * reads it for location and heading.
     */
    public String scene;
    /**
     * JSON text that becomes the JSObject the call receives.
     */
    public String options = "{}";
    /** grant or deny when asked, or granted before the call. */
    public String permission = "granted";
    /** N:Text taps a view by its text at frame N, N:back presses back, review:Text once the review shows. */
    public String taps = "";
    /**
     * The most onDrawFrame calls that drive makes. With 0, no frame is drawn, though the screen is
     * still set up and its result handed back.
     */
    public int frames = 400;
    /**
     * The directory for review.png and live.png. When it is null, screenshot writes nothing.
     */
    public File out;
    /**
     * When true, the bridge activity is recreated before the capture screen's result reaches it.
     */
    public boolean recreate;

    /**
     * Each object the call resolves, in order, appended by the callback given to callPluginMethod.
     */
    public final List<JSObject> resolved = new ArrayList<>();
    public ActivityController<MainActivity> main;
    /** The intent that the plug-in launched, and the capture screen started from it. */
    public Intent launched;
    /**
     * Stays null when no capture screen was started.
     */
    public PresenceActivity capture;

    @Test
    public void run() throws Exception {
        // A fresh AppRun carries the settings, so this runner instance only holds the test method.
        AppRun run = new AppRun();
        // Each setting keeps its field default when its system property is absent, except out. out
        // falls back to target/run here, so command-line runs always write screenshots.
        run.call = System.getProperty("call", run.call);
        run.scene = System.getProperty("scene");
        run.options = System.getProperty("options", run.options);
        run.permission = System.getProperty("permission", run.permission);
        run.taps = System.getProperty("taps", run.taps);
        // A non-numeric -Dframes value makes parseInt throw, and the run fails before anything
        // starts.
        run.frames = Integer.parseInt(System.getProperty("frames", String.valueOf(run.frames)));
        run.out = new File(System.getProperty("out", "target/run"));
        run.recreate = Boolean.parseBoolean(System.getProperty("recreate", "false"));
        for (JSObject result : run.start()) System.out.println(printable(result));
    }

    /** Presence.capture on a scene with these options, taps and frames: the one object it resolves. */
    public static JSObject capture(String scene, String options, String taps, int frames) throws Exception {
        AppRun run = new AppRun();
        run.call = "capture";
        run.scene = scene;
        run.options = options;
        run.taps = taps;
        run.frames = frames;
        List<JSObject> resolved = run.start();
        // Any count but one fails. An empty list, as after a recreate, fails too.
        if (resolved.size() != 1) throw new AssertionError("resolved " + resolved);
        return resolved.get(0);
    }

    /** Runs the call from the app's start to what it resolves. */
    public List<JSObject> start() throws Exception {
        // 360 x 720 dp at xhdpi (density 2) gives a 720 x 1440 pixel screen, which the surface
        // size in drive follows.
        RuntimeEnvironment.setQualifiers("w360dp-h720dp-xhdpi");
        Application app = RuntimeEnvironment.getApplication();
        // The property is global to the JVM. Clearing it when scene is null keeps an earlier run's
        // scene from carrying over into this one.
        if (scene != null) System.setProperty("arcore.scene", scene);
        else System.clearProperty("arcore.scene");
        // readScene gives null when there is no scene, the file can't be read or it isn't JSON.
        JSONObject sceneJson = readScene();
        // Fine location is granted up front only when the scene supplies a fix to report.
        if (sceneJson != null && sceneJson.has("location")) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // Only "granted" grants the camera before the call. "grant" and "deny" both start denied,
        // so the plug-in has to ask, and the answer is given below.
        if ("granted".equals(permission)) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        else shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // The phone's compass and GPS, there before any screen listens.
        SensorManager sensors = app.getSystemService(SensorManager.class);
        // The rotation-vector sensor is added before any activity exists, so the capture screen
        // finds it when it registers.
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotation);
        LocationManager locations = app.getSystemService(LocationManager.class);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Each resolved object is appended to resolved through the callback.
        main.get().getBridge().callPluginMethod("Presence", call, new JSObject(options), resolved::add);
        // Running the main looper lets the plug-in finish its request or launch before it is
        // inspected.
        idle();
        // This is null when nothing was asked, as with "granted" or calls that need no permission.
        ShadowActivity.PermissionsRequest asked = shadowOf(main.get()).getLastRequestedPermission();
        if (asked != null) {
            boolean yes = "grant".equals(permission);
            // The permission is granted in the shadow before the callback runs, so a permission
            // check made in the callback sees it.
            if (yes) shadowOf(app).grantPermissions(asked.requestedPermissions);
            // There is one answer per requested permission, all of them the same.
            int[] answers = new int[asked.requestedPermissions.length];
            Arrays.fill(answers, yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
            main.get().onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, answers);
            idle();
        }
        // The app's own screen, past the system's (permission request, settings).
        ShadowActivity.IntentForResult started;
        // Intents without a component, such as the permission request or the settings screen, are
        // skipped. The loop stops at the first explicit one or at the end of the queue.
        do started = shadowOf(main.get()).getNextStartedActivityForResult();
        while (started != null && started.intent.getComponent() == null);
        // No capture screen was started (isAvailable, openSettings, a denied permission), so
        // whatever has resolved so far is the result.
        if (started == null) return resolved;
        launched = started.intent;
        // The screen is built from the launched intent so that it reads the plug-in's extras.
        ActivityController<PresenceActivity> screen = Robolectric.buildActivity(PresenceActivity.class, launched).setup();
        capture = screen.get();
        idle();
        // The screen may already be finishing after setup, for example when AR is unavailable.
        // Then no frames are driven, but its result is still handed back.
        if (!capture.isFinishing()) drive(sceneJson, sensors, rotation, locations);
        // Recreating before receiveResult checks how a result arrives at a new bridge activity.
        if (recreate) main.recreate();
        // The capture screen's result code and intent go back to the bridge activity, as the
        // system would deliver them.
        shadowOf(main.get()).receiveResult(launched, shadowOf(capture).getResultCode(),
                shadowOf(capture).getResultIntent());
        idle();
        return resolved;
    }

    /** The GL thread, the compass, the GPS and the user's taps, frame by frame. */
    private void drive(JSONObject sceneJson, SensorManager sensors, Sensor rotation, LocationManager locations)
            throws IOException {
        View content = capture.findViewById(android.R.id.content);
        // The GL callbacks run directly on the test thread with a null GL and a surface the size
        // of the content view.
        capture.onSurfaceCreated(null, null);
        capture.onSurfaceChanged(null, content.getWidth(), content.getHeight());
        JSONObject fix = sceneJson.optJSONObject("location");
        if (fix != null) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(fix.optDouble("lat"));
            location.setLongitude(fix.optDouble("lon"));
            // When the scene gives no accuracy, the fix has 5 m.
            location.setAccuracy((float) fix.optDouble("accuracy", 5));
            location.setTime(System.currentTimeMillis());
            shadowOf(locations).simulateLocation(location);
            idle();
        }
        if (sceneJson.has("heading")) {
            // A single rotation-vector event with timestamp 1 sets the compass. upright turns the
            // scene's heading into the sensor values.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(rotation)
                    .setValues(upright(sceneJson.optDouble("heading"))).setTimestamp(1L).build());
            idle();
        }
        Deque<String> reviewTaps = new ArrayDeque<>();
        // substring(7) drops the "review:" prefix. The remaining texts are tapped in order, one
        // per review screen shown.
        for (String tap : taps.split(",")) if (tap.startsWith("review:")) reviewTaps.add(tap.substring(7));
        boolean reviewShot = false;
        // Frames come at the camera's pace, as a phone's do, so the detector's thread keeps up.
        long frameMs = sceneJson.optLong("frameMs", 33), next = System.currentTimeMillis();
        // n counts only drawn frames. The review branch ends with continue, so review taps use up
        // no frames.
        for (int n = 0; n < frames && !capture.isFinishing(); ) {
            // A visible "Use" view means the review is showing. It is captured once, and with no
            // review taps left the loop ends with the screen still in review.
            if (find(capture.getWindow().getDecorView(), "Use") != null) {
                if (!reviewShot) screenshot("review.png");
                reviewShot = true;
                if (reviewTaps.isEmpty()) break;
                tap(reviewTaps.poll());
                continue;
            }
            // Taps for frame n fire before the nth draw. Since "review:" taps never start with a
            // number, they are left to the branch above.
            for (String tap : taps.split(",")) {
                if (!tap.startsWith(n + ":")) continue;
                String what = tap.substring(tap.indexOf(':') + 1);
                // The live screen is captured just before Done is tapped.
                if (what.equals("Done")) screenshot("live.png");
                if (what.equals("back")) capture.onBackPressed();
                else tap(what);
            }
            // A late frame is not slept for. Because next advances by a fixed frameMs, the later
            // waits get shorter and the pace does not drift.
            sleep(next - System.currentTimeMillis());
            next += frameMs;
            capture.onDrawFrame(null);
            idle();
            // live.png is overwritten at frames 24, 49, 74 and so on.
            if (n % 25 == 24) screenshot("live.png");
            n++;
        }
    }

    private static void sleep(long ms) {
        try {
            if (ms > 0) Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restoring the interrupt flag leaves the interruption visible to the caller.
            Thread.currentThread().interrupt();
        }
    }

    private void tap(String text) {
        View view = find(capture.getWindow().getDecorView(), text);
        // A missing or disabled target is reported on stderr and skipped, not treated as a
        // failure.
        if (view == null || !view.isEnabled()) {
            System.err.println("tap " + text + ": no enabled view shows it");
            return;
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so texts inside INVISIBLE or GONE
        // groups are never matched.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        if (!(view instanceof ViewGroup)) return null;
        ViewGroup group = (ViewGroup) view;
        // Children are searched from last to first, so when several visible views show the same
        // text, the one drawn on top wins.
        for (int i = group.getChildCount() - 1; i >= 0; i--) {
            View found = find(group.getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private void screenshot(String name) throws IOException {
        if (out == null) return;
        View decor = capture.getWindow().getDecorView();
        // The bitmap is the decor view's size and is drawn by the view itself, which captures the
        // whole window.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        out.mkdirs();
        try (OutputStream file = new FileOutputStream(new File(out, name))) {
            // PNG is lossless, so the quality argument has no effect. A file with the same name is
            // overwritten.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
    }

    /** Rotation-vector values of an upright phone whose back camera faces this compass heading. */
    static float[] upright(double headingDeg) {
        // For heading 0, r becomes {{1,0,0},{0,0,-1},{0,1,0}}. That gives w = √2/2, x = √2/2 (sign
        // from r[2][1] - r[1][2] = 2), and y = z = 0: a quarter turn about the east axis.
        double h = Math.toRadians(headingDeg), c = Math.cos(h), s = Math.sin(h);
        // Device axes in (east, north, up): X = (c, -s, 0), Y = (0, 0, 1), Z = (-s, -c, 0).
        double[][] r = {{c, 0, -s}, {-s, 0, -c}, {0, 1, 0}};
        // Each component's size comes from the diagonal and its sign from an off-diagonal
        // difference, with w kept non-negative. Math.max(0, …) keeps rounding from taking a square
        // root below zero.
        double w = Math.sqrt(Math.max(0, 1 + r[0][0] + r[1][1] + r[2][2])) / 2;
        double x = Math.copySign(Math.sqrt(Math.max(0, 1 + r[0][0] - r[1][1] - r[2][2])) / 2, r[2][1] - r[1][2]);
        double y = Math.copySign(Math.sqrt(Math.max(0, 1 - r[0][0] + r[1][1] - r[2][2])) / 2, r[0][2] - r[2][0]);
        double z = Math.copySign(Math.sqrt(Math.max(0, 1 - r[0][0] - r[1][1] + r[2][2])) / 2, r[1][0] - r[0][1]);
        // The values are in x, y, z, w order, the layout of a rotation-vector event's first four
        // values.
        return new float[] {(float) x, (float) y, (float) z, (float) w};
    }

    private JSONObject readScene() {
        try {
            // A bad path or malformed file gives null, as no scene does, but arcore.scene has
            // already been set to the path.
            return scene == null ? null : new JSONObject(new String(Files.readAllBytes(Paths.get(scene)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so posted work and callbacks finish before the
        // next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The object with each base64 value cut to its first 16 characters and its length. */
    static Object printable(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject in = (JSONObject) value, copy = new JSONObject();
            for (Iterator<String> keys = in.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object v = in.get(key);
                // Only string values under keys ending in Base64 or B64 are cut. Any other value
                // under such a key goes through printable like the rest.
                boolean base64 = (key.endsWith("Base64") || key.endsWith("B64")) && v instanceof String;
                // A 40000-character value becomes its first 16 characters followed by ...(40000).
                // A value shorter than 16 characters is kept whole, with its length added.
                copy.put(key, base64 ? ((String) v).substring(0, Math.min(16, ((String) v).length()))
                        + "...(" + ((String) v).length() + ")" : printable(v));
            }
            return copy;
        }
        if (value instanceof JSONArray) {
            JSONArray in = (JSONArray) value, copy = new JSONArray();
            // Array elements are recursed into, so base64 values nested inside arrays are cut too.
            for (int i = 0; i < in.length(); i++) copy.put(printable(in.get(i)));
            return copy;
        }
        // Strings, numbers, booleans and JSONObject.NULL come back unchanged.
        return value;
    }
}
