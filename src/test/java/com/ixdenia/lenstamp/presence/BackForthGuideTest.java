/*
 * Checks BackForthGuide, whose update reports true each time its step flips. The helper at()
 * changes only the z of the position while the direction stays AHEAD. This traces a stroke back
 * and forth along one axis: the flip at a full stroke, the flip near the start with hysteresis,
 * the minimum stroke length, and the clamping of position().
 */
package com.ixdenia.lenstamp.presence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BackForthGuideTest {
    private static final float[] AHEAD = {0, 0, -1};

    private static boolean at(BackForthGuide guide, float z) {
        return guide.update(new float[] {0, 1, z}, AHEAD);
    }

    @Test
    public void aZeroDirectionLeavesItUnstarted() {
        BackForthGuide guide = new BackForthGuide(0.5f);
        assertFalse(guide.update(new float[] {0, 0, 0}, new float[] {0, 0, 0}));
        assertFalse(guide.started());
    }

    @Test
    public void flipsAtAFullStrokeBackAndNearTheStartWithHysteresis() {
        BackForthGuide guide = new BackForthGuide(1f);
        assertFalse(at(guide, 0f));
        assertFalse(at(guide, 0.99f));
        assertTrue(at(guide, 1f));
        assertEquals(BackForthGuide.Step.CLOSER, guide.step());
        assertFalse(at(guide, 0.5f));
        assertFalse(at(guide, 0.16f));
        // 0.16 keeps the step and 0.15 flips it, so on a 1 m stroke the return point lies between
        // those two values.
        assertTrue(at(guide, 0.15f));
        assertEquals(BackForthGuide.Step.BACK, guide.step());
        assertEquals(2, guide.strokes());
    }

    @Test
    public void strokeHasAMinimumAndPositionIsClamped() {
        BackForthGuide guide = new BackForthGuide(0.05f);
        assertFalse(at(guide, 0f));
        // Position 1 at z 0.15 shows the stroke in use is 0.15, not the 0.05 requested. The later
        // checks show position() clamped to -0.1 and 1.1.
        assertTrue(at(guide, 0.15f));
        assertEquals(1f, guide.position(), 1e-5f);
        at(guide, -1f);
        assertEquals(-0.1f, guide.position(), 1e-6f);
        at(guide, 5f);
        assertEquals(1.1f, guide.position(), 1e-6f);
    }
}
