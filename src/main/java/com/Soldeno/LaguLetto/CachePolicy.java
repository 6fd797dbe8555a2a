package com.Soldeno.LaguLetto;

/**
 * The app's cache settings. Caching is on: files may be downloaded to the cache, kept there, and
 * queued downloads are started.
 */
public final class CachePolicy {

	private CachePolicy() {
	}

	public static boolean isEnabled() {
		return true;
	}

	public static boolean isAutoCacheEnabled() {
		return true;
	}

	public static boolean isAutoDownloadEnabled() {
		return true;
	}
}
