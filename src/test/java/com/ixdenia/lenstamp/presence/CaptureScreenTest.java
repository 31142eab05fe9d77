/*
 * Runs whole captures on the room scene through AppRun and checks the resolved object for each way
 * the scan can end: Done then Use, an early Done, the time limit, back, and no AR support.
 * readAndDelete is also checked directly for reading a UTF-8 file once and then deleting it.
 */
package com.ixdenia.lenstamp.presence;

import static com.ixdenia.lenstamp.AppRun.capture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scan from Presence.capture to the resolved result, and the ways out of the capture screen. */
@RunWith(RobolectricTestRunner.class)
public class CaptureScreenTest {
    static final String SCENE = "stubs/scenes/room.json";

    @Test
    public void scanDoneUseResolvesTheCapture() throws Exception {
        // Done is tapped before draw 100 of at most 200, and Use on the review that follows.
        JSObject result = capture(SCENE, "{}", "100:Done,review:Use", 200);
        assertEquals("captured", result.getString("status"));
        assertEquals("android", result.getJSONObject("device").getString("platform"));
        assertEquals("AUTOMATIC", result.getJSONObject("ar").getString("depthMode"));
        JSONObject capture = result.getJSONObject("capture");
        assertEquals(101, capture.getInt("frames"));
        assertTrue(capture.getJSONObject("keyframe").getString("jpegBase64").startsWith("/9j/"));
        // The points array is flat, with three numbers for each of 121 points.
        assertEquals(121 * 3, capture.getJSONArray("points").length());
        assertEquals(160, capture.getJSONObject("depth").getInt("width"));
        assertEquals("true", capture.getJSONObject("heading").getString("reference"));
        assertEquals(7, capture.getJSONArray("snapshots").length());
        // Without a detector option there is no detection object, and this scene adds no measure
        // object.
        assertFalse(capture.has("measure"));
        assertFalse(capture.has("detection"));
        assertEquals(50.0755, result.getJSONObject("location").getDouble("lat"), 1e-9);
    }

    @Test
    public void earlyDoneIsPartial() throws Exception {
        // Done before draw 10 gives a partial status with 11 frames, against 101 for the full
        // scan.
        JSObject result = capture(SCENE, "{}", "10:Done,review:Use", 100);
        assertEquals("partial", result.getString("status"));
        assertEquals(11, result.getJSONObject("capture").getInt("frames"));
    }

    @Test
    public void timeLimitEndsTheScan() throws Exception {
        JSONObject capture = capture(SCENE, "{\"maxDurationMs\":1000}", "review:Use", 200).getJSONObject("capture");
        // With no Done tap, only the 1000 ms limit ends the scan. 1023 matches 31 intervals of 33
        // ms, the span from the first frame to the 32nd.
        assertEquals(1023, capture.getLong("durationMs"));
        assertEquals(32, capture.getInt("frames"));
    }

    @Test
    public void backCancels() throws Exception {
        JSObject result = capture(SCENE, "{}", "20:back", 100);
        assertEquals("cancelled", result.getString("status"));
        // A cancelled capture resolves only its status key.
        assertEquals(1, result.length());
    }

    @Test
    public void noArGivesUnavailable() throws Exception {
        // With no scene, the screen finishes during setup, so none of the 10 frames is drawn.
        JSObject result = capture(null, "{}", "", 10);
        assertEquals("unavailable", result.getString("status"));
        assertEquals(1, result.length());
    }

    @Test
    public void readAndDeleteReadsOnce() throws Exception {
        File f = File.createTempFile("result", ".json");
        Files.write(f.toPath(), "{\"a\":\"\u00e9\"}".getBytes(StandardCharsets.UTF_8));
        assertEquals("{\"a\":\"\u00e9\"}", PresenceActivity.readAndDelete(f.getPath()));
        assertFalse(f.exists());
        // On a path that no longer exists, readAndDelete returns an empty string rather than
        // throwing.
        assertEquals("", PresenceActivity.readAndDelete(f.getPath()));
    }
}
