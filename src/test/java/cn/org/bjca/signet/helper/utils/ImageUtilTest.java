/*
 * Checks ImageUtil.toBlackWhite on a two-pixel bitmap: grey 50 is under the threshold of 75 and
 * turns black, grey 100 is over it and turns white, and the source bitmap keeps its pixels.
 */
package cn.org.bjca.signet.helper.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    @Test
    public void toBlackWhiteSplitsAtThresholdAndKeepsSource() {
        Bitmap src = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        src.setPixel(0, 0, Color.rgb(50, 50, 50));
        src.setPixel(1, 0, Color.rgb(100, 100, 100));
        // Threshold 75, then width 2 and height 1 of the result.
        Bitmap bw = ImageUtil.toBlackWhite(src, 75, 2, 1);
        assertEquals(Color.BLACK, bw.getPixel(0, 0));
        assertEquals(Color.WHITE, bw.getPixel(1, 0));
        assertEquals(Color.rgb(50, 50, 50), src.getPixel(0, 0));
    }
}
