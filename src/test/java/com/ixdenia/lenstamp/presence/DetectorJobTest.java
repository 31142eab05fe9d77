/*
 * Runs captures with a detector option through AppRun and checks capture.detection. A class the
 * scene shows is seen on enough frames to open the gate without the soft gate. A class it never
 * shows leaves framesSeen at 0, and the capture still resolves as captured once the 1000 ms soft
 * gate has passed.
 */
package com.ixdenia.lenstamp.presence;

import static com.ixdenia.lenstamp.AppRun.capture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The detector gate: TargetDetector on the capture screen and capture.detection. */
@RunWith(RobolectricTestRunner.class)
public class DetectorJobTest {

    @Test
    public void foundClassOpensTheGate() throws Exception {
        JSONObject result = capture(CaptureScreenTest.SCENE, "{\"detector\":{\"classes\":[\"red\"]}}",
                "150:Done,review:Use", 200);
        JSONObject detection = result.getJSONObject("capture").getJSONObject("detection");
        assertEquals("red", detection.getString("bestClass"));
        // 3 is the minClassFrames default that the plug-in sets when a detector is given.
        assertTrue(detection.getInt("framesSeen") >= 3);
        assertFalse(detection.getBoolean("softGated"));
        // The red rectangle's box in the 640 x 480 keyframe.
        assertEquals(200, detection.getJSONArray("boxKeyframe").getDouble(0), 2);
        assertEquals(340, detection.getJSONArray("boxKeyframe").getDouble(3), 2);
    }

    @Test
    public void missingClassOpensAfterTheSoftGate() throws Exception {
        // Done comes at frame 150, well after the 1000 ms soft gate, so the gate has opened by the
        // time Done is tapped.
        JSONObject result = capture(CaptureScreenTest.SCENE,
                "{\"detector\":{\"classes\":[\"blue\"],\"softGateAfterMs\":1000}}", "150:Done,review:Use", 200);
        JSONObject detection = result.getJSONObject("capture").getJSONObject("detection");
        assertTrue(detection.getBoolean("softGated"));
        assertEquals(0, detection.getInt("framesSeen"));
        assertEquals("captured", result.getString("status"));
    }
}
