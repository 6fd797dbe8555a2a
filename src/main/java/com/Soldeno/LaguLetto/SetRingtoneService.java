package com.Soldeno.LaguLetto;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes an item's audio the device's ringtone, notification sound or alarm sound: copies the file
 * (an asset from the AUDIO_FOLDER extra, or a remote file) into the shared folder for that sound
 * type, registers it with MediaStore as that type, and sets it as the default. Replies RINGTONE_SET
 * or ERROR by local broadcast, and a toast tells the user.
 */
public class SetRingtoneService extends IntentService {

	public static final String AUDIO_ITEM = "com.Soldeno.LaguLetto.SetRingtoneService.AUDIO_ITEM";
	public static final String AUDIO_FOLDER = "com.Soldeno.LaguLetto.SetRingtoneService.AUDIO_FOLDER";
	public static final String RINGTONE_TYPE = "com.Soldeno.LaguLetto.SetRingtoneService.RINGTONE_TYPE";
	public static final String RINGTONE_SET = "com.Soldeno.LaguLetto.SetRingtoneService.RINGTONE_SET";
	public static final String ERROR = "com.Soldeno.LaguLetto.SetRingtoneService.ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
		String folder = intent.getStringExtra(AUDIO_FOLDER);
		int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String directory = Environment.DIRECTORY_RINGTONES;
		String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
		int soundName = R.string.ringtone;
		if (type == RingtoneManager.TYPE_NOTIFICATION) {
			directory = Environment.DIRECTORY_NOTIFICATIONS;
			column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
			soundName = R.string.notification_sound;
		} else if (type == RingtoneManager.TYPE_ALARM) {
			directory = Environment.DIRECTORY_ALARMS;
			column = MediaStore.Audio.AudioColumns.IS_ALARM;
			soundName = R.string.alarm_sound;
		}
		try {
			InputStream in;
			if (item.isAsset()) {
				// Example: folder "audio" and URI "a.mp3" open "audio/a.mp3"; no folder opens the URI alone.
				in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
			} else if (item.isRemote()) {
				in = new URL(item.uri).openStream();
			} else {
				throw new IOException("Not a file: " + item.uri);
			}
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			dir.mkdirs();
			File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
			try (InputStream from = in; OutputStream to = new FileOutputStream(file)) {
				byte[] buffer = new byte[8192];
				for (int count; (count = from.read(buffer)) != -1; ) {
					to.write(buffer, 0, count);
				}
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(file.getName()));
			values.put(column, true);
			Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			// A file set before has a row already; it is replaced, not doubled.
			getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
			RingtoneManager.setActualDefaultRingtoneUri(this, type, getContentResolver().insert(table, values));
			reply(RINGTONE_SET, getString(R.string.sound_set, getString(soundName), item.title));
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
			reply(ERROR, getString(R.string.unable_to_set_sound, getString(soundName)));
		}
	}

	private void reply(String action, final String message) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action));
	}
}
