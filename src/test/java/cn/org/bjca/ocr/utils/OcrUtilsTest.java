/*
 * Tests FileUtil and ImgUtil on real files in a JUnit temporary folder that is removed after each
 * test.
 */
package cn.org.bjca.ocr.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OcrUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fileUtilWritesIntoNewFolder() throws Exception {
        // Neither "live" nor the folder below it exists yet, so mkDir has to create both levels.
        String dir = tmp.getRoot() + "/live/2403091507";
        assertTrue(FileUtil.mkDir(dir));
        // 0xff cast to byte is -1, so this checks that a byte above 127 is written back unchanged.
        byte[] data = {1, 2, 3, (byte) 0xff};
        assertTrue(FileUtil.writeByteArrayToFile(data, dir + "/1bestface.jpg"));
        assertArrayEquals(data, Files.readAllBytes(new File(dir, "1bestface.jpg").toPath()));
    }

    @Test
    public void imgUtilRoundTrip() throws Exception {
        Bitmap picture = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        String path = tmp.getRoot() + "/face.jpg";
        FileUtil.writeByteArrayToFile(ImgUtil.bitmapToByte(picture, Bitmap.CompressFormat.JPEG, 90), path);
        ExifInterface exif = new ExifInterface(path);
        // Only the EXIF tag says rotated by 90; the stored pixels stay 400 wide by 200 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();

        // Fitting 400x200 into a 100x100 box keeps the 2:1 ratio: width limits the scale, 400 to
        // 100, so height goes 200 to 50.
        Bitmap zoomed = ImgUtil.zoomPic(path, 100, 100, Bitmap.Config.RGB_565);
        assertEquals(100, zoomed.getWidth());
        assertEquals(50, zoomed.getHeight());
        // The centre pixel is still mostly blue after JPEG compression and RGB_565 decoding.
        assertTrue(Color.blue(zoomed.getPixel(50, 25)) > 200);
        assertEquals(90, ImgUtil.readPictureDegree(path));
        // A 90-degree turn swaps the sides, so 100x50 becomes 50x100.
        Bitmap upright = ImgUtil.rotaingImageView(90, zoomed);
        assertEquals(50, upright.getWidth());
        assertEquals(100, upright.getHeight());
    }
}
