/*
 * Checks MeasureMath's helpers with hand-worked numbers. They format metres as inches or feet,
 * reject lines under a centimetre, and clip segments at the near plane and to a rectangle. They
 * also project points and segments to view pixels and lines into a photo, turned in 90-degree
 * steps.
 */
package com.ixdenia.lenstamp.presence;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MeasureMathTest {
    /**
     * Column-major identity used as the view or pose matrix, so world points are already in camera
     * space.
     */
    private static final float[] IDENTITY = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    private static double metres(double inches) {
        return inches / MeasureMath.IN_PER_M;
    }

    @Test
    public void unitAndPrecisionFollowTheRoundedValue() {
        // 0.01 m is 0.3937 in and keeps two decimals, while 0.996 in rounds to 1.0 and so takes
        // only one.
        assertEquals("0.39 in", MeasureMath.formatLength(0.01));
        assertEquals("1.0 in", MeasureMath.formatLength(metres(0.996)));
        assertEquals("7.9 in", MeasureMath.formatLength(0.2));
        // 9.96 in rounds to 10 and drops to whole inches; 23.6 in rounds to 24 and switches to
        // feet, 1.97 → 2.0 ft.
        assertEquals("10 in", MeasureMath.formatLength(metres(9.96)));
        assertEquals("23 in", MeasureMath.formatLength(metres(23.4)));
        assertEquals("2.0 ft", MeasureMath.formatLength(metres(23.6)));
        assertEquals("3.3 ft", MeasureMath.formatLength(1.0));
    }

    @Test
    public void aGroupReadsInTheUnitOfItsWidest() {
        // The widest value picks the unit: next to 1.0 m, even 0.01 m reads in feet, as 0.0328 →
        // 0.03 ft.
        assertArrayEquals(new String[] {"1.6 ft", "3.3 ft"}, MeasureMath.formatLengths(new double[] {0.5, 1.0}));
        assertArrayEquals(new String[] {"3.9 in", "7.9 in"}, MeasureMath.formatLengths(new double[] {0.1, 0.2}));
        assertArrayEquals(new String[] {"0.03 ft", "3.3 ft"}, MeasureMath.formatLengths(new double[] {0.01, 1.0}));
        // An empty input gives an empty result.
        assertEquals(0, MeasureMath.formatLengths(new double[0]).length);
    }

    @Test
    public void pointsUnderOneCentimetreMakeNoLine() {
        // 9 mm apart is under the 1 cm limit and 11 mm is over, whichever axis they lie on.
        assertTrue(MeasureMath.tooShort(new float[] {0, 0, 0}, new float[] {0.009f, 0, 0}));
        assertFalse(MeasureMath.tooShort(new float[] {0, 0, 0}, new float[] {0, 0.011f, 0}));
    }

    @Test
    public void nearClippingMovesTheEndBehindOntoThePlane() {
        float[] in = {0, 0, -1}, out = {1.5f, 0, 0.5f};
        // The plane is z = -0.1, and out at z = 0.5 moves (0.5 + 0.1) / 1.5 = 0.4 of the way
        // toward in, so x becomes 1.5 - 0.4 × 1.5 = 0.9; out is changed in place.
        assertTrue(MeasureMath.clipNear(in, out, 0.1f));
        assertArrayEquals(new float[] {0.9f, 0, -0.1f}, out, 1e-6f);
        // A segment that reaches the near plane only at its end point gives false.
        assertFalse(MeasureMath.clipNear(new float[] {0, 0, -0.1f}, new float[] {0, 0, 1}, 0.1f));
    }

    @Test
    public void rectClippingKeepsTheInsidePart() {
        float[] out = new float[4];
        // The line at y = 5 from x = -10 to 10 keeps its part inside the 0,0 to 20,10 rectangle,
        // from x = 0 to 10.
        assertTrue(MeasureMath.clipRect(-10, 5, 10, 5, 0, 0, 20, 10, out));
        assertArrayEquals(new float[] {0, 5, 10, 5}, out, 1e-6f);
        // A segment wholly left of the rectangle, and one wholly above it, give false.
        assertFalse(MeasureMath.clipRect(-5, 0, -5, 10, 0, 0, 20, 10, out));
        assertFalse(MeasureMath.clipRect(-10, -5, 30, -1, 0, 0, 20, 10, out));
    }

    @Test
    public void screenProjectionRejectsPointsBehindAndOutside() {
        // A 90-degree frustum on a 100 x 100 view.
        float[] proj = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, -1, -1, 0, 0, -0.2f, 0};
        float[] px = new float[2];
        assertTrue(MeasureMath.pointOnScreen(IDENTITY, proj, new float[] {0.5f, 0.5f, -1}, 100, 100, px));
        // With w = 1 the point sits at NDC (0.5, 0.5), giving x = 1.5 / 2 × 100 = 75 and, with y
        // down, (1 - 0.5) / 2 × 100 = 25.
        assertArrayEquals(new float[] {75, 25}, px, 1e-4f);
        // z = +1 is behind the camera, and x = 2 at depth 1 falls outside the 90-degree view.
        assertFalse(MeasureMath.pointOnScreen(IDENTITY, proj, new float[] {0, 0, 1}, 100, 100, px));
        assertFalse(MeasureMath.pointOnScreen(IDENTITY, proj, new float[] {2, 0, -1}, 100, 100, px));
        float[] seg = new float[4];
        // A segment crossing the camera plane is drawn after clipping; one wholly behind it is
        // not.
        assertTrue(MeasureMath.segmentOnScreen(IDENTITY, proj, new float[] {0, 0, -1}, new float[] {0, 0, 1}, 100, 100, seg));
        assertFalse(MeasureMath.segmentOnScreen(IDENTITY, proj, new float[] {0, 0, 1}, new float[] {1, 0, 2}, 100, 100, seg));
    }

    @Test
    public void photoProjectionUsesThePinholeCutsAtTheNearPlaneAndTurns() {
        double[] out = new double[4];
        assertTrue(MeasureMath.projectLine(new float[] {0.5f, 0, -2}, new float[] {0, 0.5f, -2}, IDENTITY,
                1000, 1000, 2000, 1500, 4000, 3000, 0, out));
        // With fx = fy = 1000 and the principal point at (2000, 1500), (0.5, 0, -2) lands at u =
        // 2000 + 1000 × 0.5 / 2 = 2250, and (0, 0.5, -2) at v = 1500 - 250 = 1250, since image y
        // runs down.
        assertArrayEquals(new double[] {2250, 1500, 2000, 1250}, out, 1e-3);
        assertTrue(MeasureMath.projectLine(new float[] {0, 0, 0}, new float[] {0, 0, -1.05f}, IDENTITY,
                1000, 1000, 2000, 1500, 4000, 3000, 90, out));
        // Both ends lie on the axis and hit (2000, 1500); turned 90 degrees, that point becomes
        // (3000 - 1500, 2000) = (1500, 2000).
        assertArrayEquals(new double[] {1500, 2000, 1500, 2000}, out, 1e-3);
        // A segment that ends at z = -0.04 never gets past the near cut, so no line is made.
        assertFalse(MeasureMath.projectLine(new float[] {0, 0, 0}, new float[] {0, 0, -0.04f}, IDENTITY,
                1000, 1000, 2000, 1500, 4000, 3000, 0, out));
        // After 90 degrees the origin corner lands at (3000, 0), after 180 at the opposite corner,
        // and after 270 at (0, 4000); for 90 and 270 the turned image is 3000 wide.
        assertArrayEquals(new double[] {3000, 0}, MeasureMath.turnPixel(0, 0, 4000, 3000, 90), 0);
        assertArrayEquals(new double[] {4000, 3000}, MeasureMath.turnPixel(0, 0, 4000, 3000, 180), 0);
        assertArrayEquals(new double[] {0, 4000}, MeasureMath.turnPixel(0, 0, 4000, 3000, 270), 0);
    }
}
