package com.Soldeno.LaguLetto;

/**
 * Marks the audio cache (AudioCacheService). Its StatusListener hears each status change of a
 * cached source.
 */
public interface CacheListener {

	interface StatusListener {
		void onStatusChanged(String from, CacheItem.Status status);
	}
}
