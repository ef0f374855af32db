package com.torlarel.utils;

public class ColorUtils {

	/**
	 * Perceived brightness of the RGB colour, from 0 (black) to 1 (white).
	 */
	public static float getColorBrightness(int color) {
		int red = (color >> 16) & 0xFF;
		int green = (color >> 8) & 0xFF;
		int blue = color & 0xFF;
		// Alpha is ignored. Example: 0x808080 gives 128/255, about 0.5.
		return (0.299f * red + 0.587f * green + 0.114f * blue) / 255f;
	}
}
