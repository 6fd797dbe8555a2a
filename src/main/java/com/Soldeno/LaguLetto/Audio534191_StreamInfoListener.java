package com.Soldeno.LaguLetto;

/**
 * <code>PlaylistListener</code> instance used to asynchronously handle the result of
 * fetching track info for an audio item.
 */
final class Audio534191_StreamInfoListener implements StreamInfoTask.PlaylistListener {
	/**
	 * Reference to the audio view instance.
	 */
	final Audio534191 owner;
	
	/**
	 * The audio item the track info is fetched for.
	 */
	final AudioItem item;

	/**
	 * Construct the listener.
	 * @param audio the instance of the main application UI class.
	 * @param audioItem the audio item the track info is fetched for.
	 */
	Audio534191_StreamInfoListener(final Audio534191 audio, final AudioItem audioItem) {
		this.owner = audio;
		this.item = audioItem;
	}

	/** @see StreamInfoTask.PlaylistListener#onResult(PlaylistResult) */
	@Override
	public final void onResult(final PlaylistResult result) {
		// Only forwards the result. All display work is done by the owner.
		this.owner.showTrackInfo(this.item, result);
	}

	/** @see StreamInfoTask.PlaylistListener#onStatusChanged(java.lang.String, int) */
	@Override
	public final void onStatusChanged(final String message, final int id) {
		// Only the statuses BAD_STATUS and NO_STATUS carry a message worth keeping.
		if (id != StreamInfoTask.BAD_STATUS && id != StreamInfoTask.NO_STATUS) {
			// Other status ids are dropped, so lastBadHtml keeps whatever message it held
			// before.
			return;
		}
		this.owner.lastBadHtml = message;
	}

}
