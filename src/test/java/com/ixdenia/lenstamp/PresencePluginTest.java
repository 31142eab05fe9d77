/*
 * Drives the Presence plug-in through a Robolectric MainActivity's bridge and checks what each
 * call resolves or launches. Most tests go through AppRun with zero frames, so no frame is drawn
 * and the tests can inspect the intent the capture screen was launched with and the permission
 * that was asked. The result tests skip the capture screen. They hand MainActivity a made-up
 * activity result and check how a result file, a status extra or no data at all becomes the
 * resolved object, and that the file is deleted afterwards.
 */
package com.ixdenia.lenstamp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.ixdenia.lenstamp.presence.PresenceActivity;
import com.ixdenia.lenstamp.presence.PresencePlugin;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Start, isAvailable, openSettings, and capture's permission and result paths, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class PresencePluginTest {
    /**
     * Passing this scene or null is what switches AR support on or off in
     * isAvailableFollowsArCore. The path is relative to the working directory.
     */
    private static final String SCENE = "stubs/scenes/room.json";

    /**
     * The AppRun itself is returned, so a test can read resolved, main and launched. frames = 0
     * leaves the screen set up but undriven.
     */
    private static AppRun run(String call, String scene, String options, String permission) throws Exception {
        AppRun run = new AppRun();
        run.call = call;
        run.scene = scene;
        run.options = options;
        run.permission = permission;
        run.frames = 0;
        run.start();
        return run;
    }

    @Test
    public void startRegistersPresence() {
        // Setup alone, with no call through the bridge, must register the plug-in.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getBridge().getPlugin("Presence") instanceof PresencePlugin);
    }

    @Test
    public void isAvailableFollowsArCore() throws Exception {
        JSObject with = run("isAvailable", SCENE, "{}", "granted").resolved.get(0);
        assertTrue(with.getBoolean("available"));
        assertEquals("SUPPORTED_INSTALLED", with.getString("availability"));
        // run sets or clears the scene property on each call, so this second call sees no scene
        // even though the first one had it.
        JSObject without = run("isAvailable", null, "{}", "granted").resolved.get(0);
        assertFalse(without.getBoolean("available"));
        assertEquals("UNSUPPORTED_DEVICE_NOT_CAPABLE", without.getString("availability"));
    }

    @Test
    public void openSettingsOpensAppInfo() throws Exception {
        AppRun run = run("openSettings", null, "{}", "granted");
        assertTrue(run.resolved.get(0).getBoolean("opened"));
        // getNextStartedActivity takes the intent off the shadow's queue of started activities.
        Intent opened = shadowOf(run.main.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:com.ixdenia.lenstamp", opened.getData().toString());
    }

    @Test
    public void captureLaunchesWithDefaultsAndNoDetector() throws Exception {
        // Only the title is given, so the remaining extras show the defaults: 30 s, 60 points,
        // 0.35 m and 45 tracked frames.
        Intent launched = run("capture", SCENE, "{\"title\":\"Desk\"}", "granted").launched;
        assertEquals(PresenceActivity.class.getName(), launched.getComponent().getClassName());
        assertEquals(30_000, launched.getIntExtra("maxDurationMs", 0));
        assertEquals(60, launched.getIntExtra("enoughPoints", 0));
        assertEquals(0.35f, launched.getFloatExtra("enoughBaselineM", 0), 1e-6);
        assertEquals(45, launched.getIntExtra("minTrackedFrames", 0));
        assertEquals("Desk", launched.getStringExtra("title"));
        assertFalse(launched.hasExtra("detectClasses"));
        // A detector whose classes list is empty adds no detectClasses extra, the same as no
        // detector at all.
        assertFalse(run("capture", SCENE, "{\"detector\":{\"classes\":[]}}", "granted").launched
                .hasExtra("detectClasses"));
    }

    @Test
    public void captureCarriesOptionsAndDetector() throws Exception {
        Intent launched = run("capture", SCENE, "{\"maxDurationMs\":5000,\"enoughBaselineM\":0.5,"
                + "\"detector\":{\"classes\":[\"red\",\"cup\"],\"minScore\":0.7}}", "granted").launched;
        assertEquals(5000, launched.getIntExtra("maxDurationMs", 0));
        assertEquals(0.5f, launched.getFloatExtra("enoughBaselineM", 0), 1e-6);
        assertEquals("cup", launched.getStringArrayExtra("detectClasses")[1]);
        assertEquals(0.7f, launched.getFloatExtra("minClassScore", 0), 1e-6);
        // minClassFrames and softGateAfterMs are absent from these options, so 3 and 10000 come
        // from defaults that apply once a detector is present.
        assertEquals(3, launched.getIntExtra("minClassFrames", 0));
        assertEquals(10_000L, launched.getLongExtra("softGateAfterMs", 0));
    }

    @Test
    public void capturePermissionAskedThenGrantedOrDenied() throws Exception {
        // "grant" makes AppRun answer the camera request with yes. The assertion checks that the
        // camera is what was asked.
        AppRun granted = run("capture", SCENE, "{}", "grant");
        assertEquals(Manifest.permission.CAMERA,
                shadowOf(granted.main.get()).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(granted.launched != null);
        // On a denial, no capture screen starts and the call resolves permission_denied.
        AppRun denied = run("capture", SCENE, "{}", "deny");
        assertNull(denied.launched);
        assertEquals("permission_denied", denied.resolved.get(0).getString("status"));
    }

    /** Launches capture, then hands back the given result, the bridge activity recreated or not. */
    private static List<JSObject> result(int code, Intent data, boolean recreate) throws Exception {
        // The camera is granted up front, so capture launches its screen at once without a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        List<JSObject> resolved = new ArrayList<>();
        main.get().getBridge().callPluginMethod("Presence", "capture", new JSObject(), resolved::add);
        // This takes the first intent started for a result, which here is the capture screen's.
        Intent launched = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        if (recreate) main.recreate();
        // The code and data stand for what the capture screen hands back. data may be null.
        shadowOf(main.get()).receiveResult(launched, code, data);
        return resolved;
    }

    private static File file(String text) throws Exception {
        File f = File.createTempFile("result", ".json");
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    @Test
    public void resultFileIsResolvedAndDeleted() throws Exception {
        // The file's JSON becomes the resolved object, so its nested capture object comes back
        // intact.
        File f = file("{\"status\":\"captured\",\"capture\":{\"frames\":3}}");
        List<JSObject> got = result(Activity.RESULT_OK, new Intent().putExtra("resultPath", f.getPath()), false);
        assertEquals(3, got.get(0).getJSONObject("capture").getInt("frames"));
        // The result file must be removed once it has been read.
        assertFalse(f.exists());
    }

    @Test
    public void resultWithoutFileResolvesStatusOrCancelled() throws Exception {
        // With no resultPath, a status extra becomes the status. With no intent at all, the status
        // is cancelled.
        assertEquals("unavailable", result(Activity.RESULT_CANCELED,
                new Intent().putExtra("status", "unavailable"), false).get(0).getString("status"));
        assertEquals("cancelled", result(Activity.RESULT_CANCELED, null, false).get(0).getString("status"));
    }

    @Test
    public void resultWithBadJsonResolvesError() throws Exception {
        File f = file("not json");
        assertEquals("error", result(Activity.RESULT_OK, new Intent().putExtra("resultPath", f.getPath()), false)
                .get(0).getString("status"));
        // The ".gone" path is never created, so a missing file is checked along with an unparsable
        // one.
        File missing = new File(f.getPath() + ".gone");
        assertEquals("error", result(Activity.RESULT_OK, new Intent().putExtra("resultPath", missing.getPath()), false)
                .get(0).getString("status"));
    }

    @Test
    public void resultAfterRecreateDeletesFileAndResolvesNothing() throws Exception {
        File f = file("{\"status\":\"captured\"}");
        // After the recreate, nothing resolves, yet the result file is still deleted.
        assertTrue(result(Activity.RESULT_OK, new Intent().putExtra("resultPath", f.getPath()), true).isEmpty());
        assertFalse(f.exists());
    }
}
