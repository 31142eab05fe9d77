/*
 * Checks CameraPhoto on a synthetic NV21 frame under Robolectric. encode makes a JPEG, keeping the
 * frame's size when it is within the edge limit and halving it otherwise. describe writes the
 * calibration scaled by the shot's scale, along with the pose and rotation. The JPEG is decoded
 * again with BitmapFactory to check its size and a pixel's colour.
 */
package com.ixdenia.lenstamp.presence;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CameraPhoto.encode and describe, with the JPEG encoder's shadow. */
@RunWith(RobolectricTestRunner.class)
public class CameraPhotoTest {

    /** A grey-blue NV21 frame. */
    private static CameraPhoto.Raw frame(int w, int h) {
        // NV21 holds w·h luma bytes followed by interleaved V,U pairs, one pair per 2 x 2 block.
        // That makes 1.5·w·h bytes, so 640 x 480 gives 460800.
        byte[] nv21 = new byte[w * h * 3 / 2];
        Arrays.fill(nv21, 0, w * h, (byte) 120);
        for (int i = w * h; i < nv21.length; i += 2) {
            nv21[i] = (byte) 110;     // V
            nv21[i + 1] = (byte) 160; // U
        }
        return new CameraPhoto.Raw(nv21, w, h);
    }

    @Test
    public void smallFramesKeepTheirSize() {
        CameraPhoto.Shot shot = CameraPhoto.encode(frame(640, 480), CameraPhoto.MAX_EDGE, CameraPhoto.QUALITY);
        Bitmap photo = BitmapFactory.decodeByteArray(shot.jpeg, 0, shot.jpeg.length);
        assertEquals(640, photo.getWidth());
        assertEquals(1f, shot.scale, 0f);
        int pixel = photo.getPixel(320, 240);
        // Y 120, U 160, V 110 is a grey blue: about (92, 123, 186).
        assertEquals(92, (pixel >> 16) & 0xff, 4);
        assertEquals(123, (pixel >> 8) & 0xff, 4);
        assertEquals(186, pixel & 0xff, 4);
    }

    @Test
    public void largeFramesShrinkByPowersOfTwoAndCalibrationFollows() throws Exception {
        // 2560 x 1920 is halved once to 1280 x 960 to fit the 1280 edge, so the scale is 0.5.
        // Focal lengths 2000 and 2100 become 1000 and 1050, and principal point 960 becomes 480.
        CameraPhoto.Shot shot = CameraPhoto.encode(frame(2560, 1920), 1280, 80);
        assertEquals(1280, shot.width);
        assertEquals(960, shot.height);
        assertEquals(0.5f, shot.scale, 0f);
        float[] pose = new float[16];
        pose[12] = 1.23456789f;
        JSONObject json = CameraPhoto.describe(shot, new float[] {2000, 2100}, new float[] {1280, 960}, pose, 90);
        assertEquals(1000, json.getDouble("fx"), 1e-3);
        assertEquals(1050, json.getDouble("fy"), 1e-3);
        assertEquals(480, json.getDouble("cy"), 1e-3);
        // 1.23456789 comes back as 1.234568, rounded to six decimals.
        assertEquals(1.234568, json.getJSONArray("pose").getDouble(12), 0);
        assertEquals(90, json.getInt("rotationDeg"));
    }
}
