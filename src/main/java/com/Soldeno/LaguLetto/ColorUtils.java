package com.Soldeno.LaguLetto;

import android.content.Context;

/**
 * The app's accent colour and the text that names a colour.
 */
public class ColorUtils {

	public static int getAccentColor(Context context) {
		return ThemeUtils.getThemeColor(context, R.attr.colorAccent);
	}

	/**
	 * The colour as "#RRGGBB". -1, a colour not yet resolved, stands for the accent colour.
	 */
	public static String getColorName(Context context, int color) {
		if (color == -1)
			color = getAccentColor(context);
		return String.format("#%06X", color & 0xFFFFFF);
	}
}
