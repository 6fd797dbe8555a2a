package com.Soldeno.LaguLetto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's private files and registers the map read under that
 * name (AudioCacheService.registerMap). Answers LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FILENAME");
		String result = "ERROR";
		try {
			AudioCacheService.registerMap(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException e) {
		}
		Intent reply = new Intent("com.Soldeno.LaguLetto.AudioCacheLoader.broadcast." + result);
		reply.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
