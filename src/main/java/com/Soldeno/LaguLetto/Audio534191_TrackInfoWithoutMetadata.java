package com.Soldeno.LaguLetto;

/**
 * Runnable instance that updates the user interface to show track info for an item
 * without any metadata.
 */
final class Audio534191_TrackInfoWithoutMetadata implements Runnable {
	
	/**
	 * Reference to the audio view instance.
	 */
	final Audio534191 owner;

	/**
	 * The audio item to show information about.
	 */
	final AudioItem item;

	/**
	 * Construct the callback.
	 * @param audio the instance of the main application UI class.
	 * @param audioItem the audio item to show information about.
	 */
	Audio534191_TrackInfoWithoutMetadata(final Audio534191 audio, final AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}
	
	/**
	 * @see Runnable#run()
	 */
	@Override
	public final void run() {
		this.owner.removeDialog(3);
		// The list is refreshed here before the fields are set. Audio534191_TrackInfoCallback
		// refreshes it only after the track info refresh.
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
