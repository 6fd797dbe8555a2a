package com.Soldeno.LaguLetto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the active one (AUDIO_CACHE_FILENAME):
 * KEY becomes downloaded at PATH, in the registered map or else in the file, which is then saved.
 * Works in the foreground and answers SAVED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.Soldeno.LaguLetto.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.Soldeno.LaguLetto.extra.KEY");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getRegisteredMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					map = new AudioCacheMap(null);
				}
			}
			map.setPath(key, intent.getStringExtra("com.Soldeno.LaguLetto.extra.PATH"));
			map.setCompleted(key, true);
			map.setStatus(key, CacheItem.Status.DOWNLOADED);
			map.save(this, filename);
			result = "SAVED";
		} catch (IOException | JSONException | IllegalArgumentException e) {
		}
		Intent reply = new Intent("com.Soldeno.LaguLetto.AudioCacheUpdater.broadcast." + result);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
		stopForeground(true);
	}
}
