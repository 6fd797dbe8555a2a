package com.Soldeno.LaguLetto;

import android.widget.Toast;

/**
 * Runnable instance that updates the user interface to indicate track info could not be
 * obtained.
 */
final class Audio534191_TrackInfoFailure implements Runnable {
	
	/**
	 * Reference to the audio view instance.
	 */
	final Audio534191 owner;

	/**
	 * Construct the callback.
	 * @param audio the instance of the main application UI class.
	 */
	Audio534191_TrackInfoFailure(final Audio534191 audio) {
		this.owner = audio;
	}
	
	/**
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run() {
		// Only dismisses dialog 3 and shows a message. No trackInfo fields or timer state are
		// changed.
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
