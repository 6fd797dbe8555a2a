package com.Soldeno.LaguLetto;

/**
 * The state of a live stream as its server's status page reports it: whether a source is on the
 * air, the listener counts, the bitrate in kbps and the title now playing.
 */
public class PlaylistResult {

	/**
	 * The one result that stands for "no status". The screens compare against it by reference.
	 */
	private static final PlaylistResult EMPTY = new PlaylistResult();

	public int online, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;

	String streamTitle = "";

	/**
	 * The title now playing; an empty string when the server gives none.
	 */
	public String getStreamTitle() {
		return streamTitle;
	}

	public static PlaylistResult empty() {
		return EMPTY;
	}
}
