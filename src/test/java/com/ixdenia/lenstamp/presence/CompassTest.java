package com.ixdenia.lenstamp.presence;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CompassTest {

    @Test
    public void headingIsWhereTheBackCameraFaces() {
        // Upright phone, back camera facing east: device Z (toward the user) points west.
        float[] east = {0, 0, -1, 1, 0, 0, 0, 1, 0};
        assertEquals(90f, Compass.heading(east), 1e-4f);
        // Flat on a table, top edge to the south: the camera axis is vertical, so the top edge counts.
        float[] flat = {-1, 0, 0, 0, -1, 0, 0, 0, 1};
        assertEquals(180f, Compass.heading(flat), 1e-4f);
    }

    @Test
    public void smoothingTakesTheShortArc() {
        assertEquals(10f, Compass.smooth(Float.NaN, 370f, 0.5f), 1e-4f);
        assertEquals(0f, Compass.smooth(350f, 10f, 0.5f), 1e-4f);
        assertEquals(340f, Compass.smooth(10f, 310f, 0.5f), 1e-4f);
    }

    @Test
    public void namesAndTexts() {
        assertEquals("N", Compass.point(350f));
        assertEquals("E", Compass.point(100f));
        assertEquals("NW", Compass.point(-45f));
        assertEquals("33.85680\u00b0 S  151.21530\u00b0 E", Compass.coordinates(-33.8568, 151.2153));
        assertEquals("40.71280\u00b0 N  74.00600\u00b0 W", Compass.coordinates(40.7128, -74.006));
        assertEquals("\u00b113 ft", Compass.accuracy(4f));
    }
}
