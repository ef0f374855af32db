package com.torlarel.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class BitmapUtils {

	/**
	 * A new, writable bitmap of that size with the image drawn over it.
	 */
	public static Bitmap getScaledBitmap(Bitmap bitmap, int width, int height) {
		// Always ARGB_8888, whatever the source's config.
		Bitmap scaled = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// A null source rect draws the whole image, stretched to fill width x height without
		// keeping the aspect ratio. The filter smooths the scaling.
		new Canvas(scaled).drawBitmap(bitmap, null, new Rect(0, 0, width, height), new Paint(Paint.FILTER_BITMAP_FLAG));
		return scaled;
	}

	/**
	 * Paints every transparent pixel with the opaque colour, in place.
	 */
	public static void replacePixels(Bitmap bitmap, int color) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One int per pixel, so a 1080x1920 bitmap takes about 8 MB here. The bitmap must be
		// mutable, since setPixels throws IllegalStateException otherwise.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		for (int i = 0; i < pixels.length; i++) {
			// Only fully transparent pixels are replaced. Partly transparent ones are kept.
			if ((pixels[i] >>> 24) == 0) {
				// The result is always opaque, whatever alpha the colour has.
				pixels[i] = 0xFF000000 | color;
			}
		}
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
	}
}
