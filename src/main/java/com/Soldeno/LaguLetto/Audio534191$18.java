package com.Soldeno.LaguLetto;

/**
 * Runnable instance that updates the user interface to show track info for a stream
 * without any stream metadata.
 */
final class Audio534191$18 implements Runnable {
	
	/**
	 * Reference to the audio view instance.
	 */
	final Audio534191 owner;

	/**
	 * The stream to get information about.
	 */
	final AudioItem item;

	/**
	 * Construct the callback.
	 * @param audio the instance of the main application UI class.
	 * @param feed the stream to get information about.
	 */
	Audio534191$18(final Audio534191 audio, final AudioItem feed) {
		this.owner = audio;
		this.item = feed;
	}
	
	/**
	 * @see Runnable#run()
	 */
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The list is refreshed here before the fields are set. The $17 callback refreshes it only
		// after the track info refresh.
		this.owner.stopTitleBlink();
		this.owner.refreshPlaylistAdapter();
		this.owner.trackInfoTitle				= this.item.title;
		// Empty strings clear any values left from a previously shown item.
		this.owner.trackInfoArtist			= ""; //$NON-NLS-1$
		this.owner.trackInfoAlbum				= ""; //$NON-NLS-1$
		this.owner.trackInfoYear				= ""; //$NON-NLS-1$
		this.owner.trackInfoShoutcast		= ""; //$NON-NLS-1$
		this.owner.trackInfoDescription	= this.item.description;
		// Refreshes only after every trackInfo field has been assigned.
		this.owner.refreshTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
