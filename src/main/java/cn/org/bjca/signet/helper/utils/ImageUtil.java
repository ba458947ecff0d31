package cn.org.bjca.signet.helper.utils;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ImageUtil {

	/**
	 * Returns a new width x height copy of src in black and white: pixels darker than threshold
	 * (0..255) become black, the others white. src itself is left as it is.
	 */
	public static Bitmap toBlackWhite(Bitmap src, int threshold, int width, int height) {
		Bitmap scaled = Bitmap.createScaledBitmap(src, width, height, true);
		int[] pixels = new int[width * height];
		scaled.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			int p = pixels[i];
			// Integer luma with weights of 299/587/114 per thousand. Pure red (255, 0, 0) gives
			// 76, which is black at threshold 128. A threshold of 0 makes every pixel white, and
			// 256 makes every pixel black.
			int luminance = (Color.red(p) * 299 + Color.green(p) * 587 + Color.blue(p) * 114) / 1000;
			pixels[i] = luminance < threshold ? Color.BLACK : Color.WHITE;
		}
		return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
	}
}
