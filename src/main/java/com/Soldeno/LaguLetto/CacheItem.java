package com.Soldeno.LaguLetto;

/**
 * One entry of an AudioCacheMap: the status of a source, whether its file is complete, the path
 * of that file and the playback progress stored for it.
 */
public class CacheItem {

	public enum Status {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, PLAYING, STREAMING, PAUSED, STOPPED, CANCELLED, ERROR
	}

	public boolean completed;
	public String filePath = "";
	public Status status = Status.NONE;
	public int progress;

	/**
	 * An entry for a source the map does not know: no file, status NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
