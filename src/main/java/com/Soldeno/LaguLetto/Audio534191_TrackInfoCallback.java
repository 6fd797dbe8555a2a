package com.Soldeno.LaguLetto;

/**
 * <code>InfoCallback</code> instance used to asynchronously handle the completion of
 * deriving stream metadata.
 */
final class Audio534191_TrackInfoCallback implements InfoCallback {
	/**
	 * Reference to the audio view instance.
	 */
	final Audio534191 owner;
	
	/**
	 * The audio item to derive stream metadata for.
	 */
	final AudioItem item;

	/**
	 * Construct the callback.
	 * @param audio the instance of the main application UI class.
	 * @param audioItem the audio item to derive stream metadata for.
	 */
	Audio534191_TrackInfoCallback(final Audio534191 audio, final AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}
	
	/** @see InfoCallback#onInfoLoaded(PlaylistInfo) */
	@Override
	public final void onInfoLoaded(final PlaylistInfo info) {
		// Dialog 3 is removed and the timer is stopped before the fields change and dialog 2 is
		// shown.
		this.owner.removeDialog(3);
		this.owner.stopTitleBlink();
		this.owner.trackInfoTitle = this.item.title;
		// A null info clears the artist, album and year to empty strings. This stops values from a
		// previous item from being shown.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum	 = info.album;
			this.owner.trackInfoYear	 = info.year;
		} else {
			this.owner.trackInfoArtist = ""; //$NON-NLS-1$
			this.owner.trackInfoAlbum	 = ""; //$NON-NLS-1$
			this.owner.trackInfoYear	 = ""; //$NON-NLS-1$
		}
		// The shoutcast field is cleared on both paths.
		this.owner.trackInfoShoutcast			= ""; //$NON-NLS-1$
		this.owner.trackInfoDescription =	this.item.description;
		// All trackInfo fields must be set before this refresh, which shows them.
		this.owner.refreshTrackInfo();
		this.owner.showingTrackInfo = true;
		this.owner.refreshPlaylistAdapter();
		this.owner.showDialog(2);
	}
}
