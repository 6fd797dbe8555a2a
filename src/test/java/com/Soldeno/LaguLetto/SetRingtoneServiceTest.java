/*
 * Checks SetRingtoneService end to end: each call starts the service with an item, a folder and a
 * ringtone type, then waits for its local broadcast reply, RINGTONE_SET or ERROR. On success, the
 * asset is copied into the public directory for that type, a media row is inserted with the
 * matching flag, the system default for the type points at that row, and a toast names the item.
 * On failure, no file is left behind and a toast names the type.
 */
package com.Soldeno.LaguLetto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Replies are cleared before each call, so index 0 always holds that call's reply.
	 */
	private final List<String> replies = new ArrayList<>();

	@Before
	public void setUp() {
		AppHost.start();
		IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
		filter.addAction(SetRingtoneService.ERROR);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				replies.add(intent.getAction());
			}
		}, filter);
	}

	/** Starts the service as the screens do and returns its reply. */
	private String set(AudioItem item, int type) {
		replies.clear();
		app.startService(new Intent(app, SetRingtoneService.class)
			.putExtra(SetRingtoneService.AUDIO_ITEM, item)
			.putExtra(SetRingtoneService.AUDIO_FOLDER, "audio")
			.putExtra(SetRingtoneService.RINGTONE_TYPE, type));
		// The service answers by broadcast, so the test waits up to 20 seconds for the receiver to
		// record a reply.
		assertTrue(AppHost.idleUntil(() -> !replies.isEmpty(), 20000));
		return replies.get(0);
	}

	@Test
	public void anAssetBecomesTheRingtoneNotificationAndAlarmSound() {
		AudioItem item = new AudioItem("track1.wav", "Sunrise Chime", null, AudioItem.Source.ASSET);
		ShadowContentResolver resolver = shadowOf(app.getContentResolver());
		Object[][] cases = {
			{RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, MediaStore.Audio.AudioColumns.IS_RINGTONE, "ringtone"},
			{RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "notification sound"},
			{RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS, MediaStore.Audio.AudioColumns.IS_ALARM, "alarm sound"},
		};
		for (Object[] c : cases) {
			int type = (Integer) c[0];
			assertEquals(SetRingtoneService.RINGTONE_SET, set(item, type));
			File file = new File(Environment.getExternalStoragePublicDirectory((String) c[1]), "track1.wav");
			// The copy must have the full length of the asset file.
			assertEquals(16044, file.length());
			List<ShadowContentResolver.InsertStatement> inserts = resolver.getInsertStatements();
			// The cases run in order on one resolver, so the last recorded insert belongs to the
			// current case.
			ContentValues values = inserts.get(inserts.size() - 1).getContentValues();
			assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
			// Only the flag for this case's type is checked; the other flags are not examined.
			assertTrue(values.getAsBoolean((String) c[2]));
			// The recording resolver numbers the inserted rows 1, 2, 3.
			assertEquals(ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, inserts.size()), RingtoneManager.getActualDefaultRingtoneUri(app, type));
			// The toast text is built from the item title and c[3], for example "Sunrise Chime" is
			// now the alarm sound.
			assertEquals("\"Sunrise Chime\" is now the " + c[3] + ".", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void anItemThatCannotBeReadGivesAnError() {
		AudioItem missing = new AudioItem("missing.wav", "Missing", null, AudioItem.Source.ASSET);
		// An asset that cannot be read gives ERROR, a toast naming the type, and no file in the
		// alarms directory.
		assertEquals(SetRingtoneService.ERROR, set(missing, RingtoneManager.TYPE_ALARM));
		assertEquals("Unable to set the alarm sound.", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.wav").exists());
	}
}
