package com.Soldeno.LaguLetto;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a screen's theme, and from the toolbar theme it names.
 */
public class ThemeUtils {

	/**
	 * The colour a theme attribute holds (the default colour of a colour list); 0 when unset.
	 */
	public static int getThemeColor(Context context, int attr) {
		TypedArray values = context.obtainStyledAttributes(new int[] {attr});
		int color = values.getColor(0, 0);
		values.recycle();
		return color;
	}

	/**
	 * The style a theme attribute names, such as R.attr.toolbar_theme; 0 when there is none.
	 */
	public static int resolveToolbarTheme(Context context, int attr) {
		TypedValue value = new TypedValue();
		if (context.getTheme().resolveAttribute(attr, value, true))
			return value.resourceId;
		return 0;
	}

	/**
	 * A context with the style laid over the context's theme, to read colours from.
	 */
	public static Context resolveTheme(Context context, int style) {
		return new ContextThemeWrapper(context, style);
	}

	/**
	 * The primary text colour of a themed context: the colour that stands out on its toolbar.
	 */
	public static int getPrimaryColor(Context theme) {
		return getThemeColor(theme, android.R.attr.textColorPrimary);
	}

	/**
	 * A dimmed activeColor for inactive controls: the blend, half and half, of the background
	 * colour of a themed context (the toolbar theme) and activeColor.
	 */
	public static int getToolbarColor(Context theme, int activeColor) {
		return android.support.v4.graphics.ColorUtils.blendARGB(getThemeColor(theme, android.R.attr.colorBackground), activeColor, 0.5f);
	}
}
