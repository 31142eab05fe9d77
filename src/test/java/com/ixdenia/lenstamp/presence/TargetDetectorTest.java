/*
 * Checks which box TargetDetector.choose picks on a 100 x 100 image, given boxes as corner pairs
 * and the previous box. The rules are tried in order: the box over the centre, then the overlap
 * with the last box, then the nearest centre.
 */
package com.ixdenia.lenstamp.presence;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** TargetDetector.choose on a 100 x 100 image. */
public class TargetDetectorTest {
    /**
     * Wraps the boxes in a list and returns the chosen index, or -1 for none.
     */
    private static int choose(float[] last, float[]... boxes) {
        List<float[]> list = Arrays.asList(boxes);
        return TargetDetector.choose(list, last, 100, 100);
    }

    @Test
    public void theLargestBoxOverTheCentreWins() {
        // Boxes 0 and 1 both cover (50, 50), and box 1 is larger, 40 x 40 against 20 x 20; box 2
        // misses the centre.
        assertEquals(1, choose(null, new float[] {40, 40, 60, 60}, new float[] {30, 30, 70, 70},
                new float[] {0, 0, 45, 45}));
        // Both boxes meet the centre only at a corner and have equal area; index 0 is expected.
        assertEquals(0, choose(null, new float[] {50, 50, 70, 70}, new float[] {30, 30, 50, 50}));
    }

    @Test
    public void elseTheBestOverlapWithTheLastBoxLaterOnATie() {
        float[] last = {0, 0, 20, 20};
        // No box covers the centre, so the last box decides: boxes 0 and 2 each share 200 of its
        // 400 square units, and the later one wins.
        assertEquals(2, choose(last, new float[] {0, 0, 20, 10}, new float[] {80, 80, 90, 90},
                new float[] {0, 10, 20, 20}));
        // Overlap under 0.3 falls through to the nearest centre.
        assertEquals(1, choose(last, new float[] {15, 15, 35, 35}, new float[] {55, 60, 65, 70}));
    }

    @Test
    public void elseTheNearestCentreAndNoneForNoBoxes() {
        // With no last box, centres (5, 5) and (65, 65) lie about 63.6 and 21.2 from (50, 50), so
        // box 1 wins.
        assertEquals(1, choose(null, new float[] {0, 0, 10, 10}, new float[] {60, 60, 70, 70}));
        assertEquals(-1, TargetDetector.choose(Collections.emptyList(), null, 100, 100));
    }
}
