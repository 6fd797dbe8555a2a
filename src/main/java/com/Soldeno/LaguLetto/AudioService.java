package com.Soldeno.LaguLetto;

import android.content.Intent;
import android.os.IBinder;

/**
 * Placeholder so that the playlist model compiles; the playback work replaces this file with the
 * real service.
 */
public class AudioService extends android.app.Service {

	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	@Override
	public IBinder onBind(Intent i) {
		return null;
	}
}
