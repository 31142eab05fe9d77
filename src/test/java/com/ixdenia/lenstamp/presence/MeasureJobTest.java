/*
 * Drives the capture screen through AppRun.capture with a script of frame:action taps and a review
 * answer, then reads the measure block of the result. That block holds each line as six floor
 * coordinates, its length in metres, and the photo it belongs to. Expected points come from
 * floorHit, which traces the reticle along the scene's first leg.
 */
package com.ixdenia.lenstamp.presence;

import static com.ixdenia.lenstamp.AppRun.capture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Measuring on the capture screen: Add, Undo, Done, Retake and capture.measure. */
@RunWith(RobolectricTestRunner.class)
public class MeasureJobTest {

    /** Where the reticle meets the scene's floor at a frame of its first leg: {x, z}. */
    private static double[] floorHit(int frame) {
        // f runs from 0 to 1 over the 3000 ms first leg at 33 ms a frame. The yaw grows to 12
        // degrees and z moves 0.6 m, and the floor point lies 1.4 / tan 30° ≈ 2.425 m ahead along
        // the yaw; frame 40 gives f = 0.44.
        double f = frame * 33 / 3000.0, yaw = Math.toRadians(12 * f), ahead = 1.4 / Math.tan(Math.toRadians(30));
        return new double[] {ahead * Math.sin(yaw), 0.6 * f - ahead * Math.cos(yaw)};
    }

    private static JSONObject measure(String taps) throws Exception {
        // Only the capture object is returned; tests read its measure block or check that the
        // block is absent.
        return capture(CaptureScreenTest.SCENE, "{}", taps, 200).getJSONObject("capture");
    }

    private static void assertLine(JSONArray line, int fromFrame, int toFrame) throws Exception {
        double[] a = floorHit(fromFrame), b = floorHit(toFrame);
        double[] expected = {a[0], 0, a[1], b[0], 0, b[1]};
        // Each coordinate may be off by 2 mm, and y must be 0, on the floor.
        for (int i = 0; i < 6; i++) assertEquals(expected[i], line.getDouble(i), 2e-3);
    }

    @Test
    public void twoPointsMakeOneLineOnThePhoto() throws Exception {
        JSONObject measure = measure("40:Add,70:Add,100:Done,review:Use").getJSONObject("measure");
        assertLine(measure.getJSONArray("lines").getJSONArray(0), 40, 70);
        double[] a = floorHit(40), b = floorHit(70);
        // The stored length is the horizontal distance between the two floor points.
        assertEquals(Math.hypot(a[0] - b[0], a[1] - b[1]), measure.getJSONArray("lengthsM").getDouble(0), 2e-3);
        JSONObject photo = measure.getJSONObject("photo");
        assertEquals(640, photo.getInt("width"));
        // Frame 100 stands at 3300 ms, 300 ms into the way back, so z = 0.6 - 0.6 × 300 / 3000 =
        // 0.54; index 14 holds that z.
        assertEquals(0.54, photo.getJSONArray("pose").getDouble(14), 1e-3);
    }

    @Test
    public void undoDropsTheOpenPoint() throws Exception {
        // The point added at frame 40 is undone, so the only line runs from frame 60 to frame 70.
        JSONObject measure = measure("40:Add,50:Undo,60:Add,70:Add,100:Done,review:Use").getJSONObject("measure");
        assertEquals(1, measure.getJSONArray("lines").length());
        assertLine(measure.getJSONArray("lines").getJSONArray(0), 60, 70);
    }

    @Test
    public void undoDropsTheLastLine() throws Exception {
        // Undoing the only finished line leaves no lines, and then the capture carries no measure
        // block at all.
        assertFalse(measure("40:Add,50:Add,60:Undo,100:Done,review:Use").has("measure"));
    }

    @Test
    public void retakeKeepsTheLinesAndTakesAFreshPhoto() throws Exception {
        JSONObject measure = measure("40:Add,70:Add,100:Done,review:Retake,120:Done,review:Use")
                .getJSONObject("measure");
        // The line from the first pass survives Retake; only the photo and its pose change.
        assertLine(measure.getJSONArray("lines").getJSONArray(0), 40, 70);
        // Frame 120 stands at 3960 ms, on the way back: z = 0.6 - 0.6 * 960 / 3000.
        assertEquals(0.408, measure.getJSONObject("photo").getJSONArray("pose").getDouble(14), 1e-3);
    }
}
