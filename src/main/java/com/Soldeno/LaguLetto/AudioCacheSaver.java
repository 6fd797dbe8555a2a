package com.Soldeno.LaguLetto;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME (AudioCacheService.registerMap) to that file in the
 * app's private files, in the foreground, and answers SAVED or ERROR with the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The small notification the cache services show in the foreground, on the channel that
	 * AudioCacheService creates.
	 */
	static Notification notification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setCategory(Notification.CATEGORY_SERVICE)
				.build();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_save_notification, notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
		String result = "ERROR";
		try {
			if (map != null) {
				map.save(this, filename);
				result = "SAVED";
			}
		} catch (IOException | JSONException e) {
		}
		Intent reply = new Intent("com.Soldeno.LaguLetto.AudioCacheSaver.broadcast." + result);
		reply.putExtra("com.Soldeno.LaguLetto.extra.FILENAME", filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		stopForeground(true);
	}
}
