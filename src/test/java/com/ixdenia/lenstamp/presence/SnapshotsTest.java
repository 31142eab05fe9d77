/*
 * Checks exact index lists and fixed output values, so any change to the spreading or colouring
 * shows up at once.
 */
package com.ixdenia.lenstamp.presence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Snapshots.pick and ScanDots: which snapshots and dots go out, and how the dots look. */
public class SnapshotsTest {

    @Test
    public void pickKeepsAllOrSpreadsWithFirstAndLast() {
        // Five snapshots, under the cap of 12, are all kept, and zero gives an empty array.
        assertArrayEquals(new int[] {0, 1, 2, 3, 4}, Snapshots.pick(5, 12));
        assertArrayEquals(new int[0], Snapshots.pick(0, 12));
        int[] picked = Snapshots.pick(48, 12);
        assertEquals(12, picked.length);
        assertEquals(0, picked[0]);
        assertEquals(47, picked[11]);
        // 47 steps spread over 11 gaps average about 4.27, so every gap is 4 or 5.
        for (int i = 1; i < picked.length; i++) assertTrue(picked[i] - picked[i - 1] >= 4 && picked[i] - picked[i - 1] <= 5);
    }

    @Test
    public void thinCapsTheDotsEvenly() {
        float[] triples = new float[1000 * 3 + 30];
        // Each triple holds its own dot index, so thinned values show which dots were kept; the 30
        // extra floats add 10 triples beyond the count passed.
        for (int i = 0; i < triples.length; i++) triples[i] = i / 3;
        float[] thinned = ScanDots.thin(triples, 1000);
        assertEquals(ScanDots.MAX_DOTS * 3, thinned.length);
        assertEquals(0f, thinned[0], 0f);
        assertEquals(997f, thinned[thinned.length - 1], 0f);
        // Two dots, under the cap, come back whole, and the triples beyond the count are ignored.
        assertArrayEquals(new float[] {0, 0, 0, 1, 1, 1}, ScanDots.thin(triples, 2), 0f);
    }

    @Test
    public void dotsTakeThePointRenderersDepthHue() {
        assertEquals(0xFFEC1313, ScanDots.color(0.5f));
        assertEquals(0xFF135BEC, ScanDots.color(5f));
        assertEquals(0xFF5BEC13, ScanDots.color(2.82f));
        // The radius follows the view size: 4 for 640 x 480, 2 for 100 x 100.
        assertEquals(4f, ScanDots.radius(640, 480), 0f);
        assertEquals(2f, ScanDots.radius(100, 100), 0f);
    }
}
