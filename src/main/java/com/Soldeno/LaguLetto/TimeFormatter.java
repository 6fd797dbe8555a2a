package com.Soldeno.LaguLetto;

import java.util.Locale;

/**
 * Formats playback times for the time labels.
 */
public class TimeFormatter {

	/**
	 * A time in milliseconds as "m:ss", e.g. 75000 as "1:15".
	 */
	public static String format(int ms) {
		int seconds = ms / 1000;
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
