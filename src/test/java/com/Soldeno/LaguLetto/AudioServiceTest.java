/*
 * Drives AudioService through the intents the screens send and checks the broadcasts it makes.
 * setUp starts AppHost, which makes every source report 60000 ms. It also records each local
 * broadcast as a short string and gives the service the four-track playlist built from screen
 * 534203's resource arrays. send clears the record, starts the service with a track index and
 * idles AppHost, so the intent reaches onStartCommand and the main looper runs; it then returns
 * what was broadcast. One service instance serves every step of a test, so state carries over from
 * one send to the next.
 */
package com.Soldeno.LaguLetto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * Used both as the playlist id and as the activity class the notification opens.
	 */
	private static final String SCREEN = "com.Soldeno.LaguLetto.Audio534203";
	private static final String BROADCAST = "com.Soldeno.LaguLetto.broadcast.";
	private static final String EXTRA = "com.Soldeno.LaguLetto.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	/** Each broadcast as "ACTION" or "ACTION value", value being the extra it carries. */
	private final List<String> sent = new ArrayList<>();
	private AudioService service;

	/** Screen 534203's four tracks: two assets, a remote file and a live stream. */
	static Playlist playlist(Context context) {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.key = "Audio534203_playlist.json";
		builder.playlistId = SCREEN;
		// The four arrays are read in parallel, one track per index.
		return builder.withTracks(context, R.array.Audio534203_track_files, R.array.Audio534203_track_titles,
			R.array.Audio534203_track_descriptions, R.array.Audio534203_track_types).build();
	}

	@Before
	public void setUp() {
		AppHost.start();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(BROADCAST + action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Drops the shared prefix, so an action ending in STATE_CHANGED is recorded as
				// "STATE_CHANGED".
				String entry = intent.getAction().substring(BROADCAST.length());
				// Extras are appended in this fixed order; a state change carrying "Playing"
				// becomes "STATE_CHANGED Playing".
				for (String key : new String[] {"STATE", "NOW_PLAYING_TEXT", "SEEK_POSITION", "ERROR_MESSAGE"}) {
					if (intent.hasExtra(EXTRA + key)) {
						entry += " " + intent.getExtras().get(EXTRA + key);
					}
				}
				sent.add(entry);
			}
		}, filter);
		service = AppHost.service(AudioService.class);
		service.setPlaylist(playlist(app));
	}

	/** Sends an intent as the screens do and returns the broadcasts it caused. */
	private List<String> send(String action, int trackIndex) {
		sent.clear();
		// The index is always put, even on pause and stop, where the tests pass 0.
		app.startService(new Intent(action, null, app, AudioService.class).putExtra(EXTRA + "TRACK_INDEX", trackIndex));
		AppHost.idle();
		// Returns a copy, since the next send clears sent.
		return new ArrayList<>(sent);
	}

	private static List<String> list(String... entries) {
		return Arrays.asList(entries);
	}

	@Test
	public void playPauseResumeSeekAndStop() {
		assertEquals(list("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Lunch Break", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"),
			send(service.getPlayAction(), 0));
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Lunch Break", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SCREEN, open.getComponent().getClassName());
		assertTrue(open.getBooleanExtra("fromNotification", false));

		assertEquals(list("STATE_CHANGED Paused"), send(service.getPauseAction(), 0));
		assertEquals(list("STATE_CHANGED Playing"), send(service.getPlayAction(), 0));
		// Called directly with no clear, so sent still holds the play from the line above plus the
		// seek's broadcast.
		service.seekTo(5000);
		AppHost.idle();
		assertEquals(5000, service.getPosition());
		assertEquals(list("STATE_CHANGED Playing", "POSITION_CHANGED 5000"), sent);
		assertEquals(list("STATE_CHANGED Stopped"), send(service.getStopAction(), 0));
		assertTrue(service.isReady());
		// After stop the service is still ready, with -1 as the position.
		assertEquals(-1, service.getPosition());
		// With resume set, the stopped track starts again where it was left.
		service.setResume(true);
		assertEquals(list("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Lunch Break", "STATE_CHANGED Preparing", "STATE_CHANGED Playing",
			"POSITION_CHANGED 5000"), send(service.getPlayAction(), 0));
	}

	@Test
	public void nextAndPreviousChangeTheTrack() {
		// Starts on track 1, Park Bench, so next moves to track 2.
		send(service.getPlayAction(), 1);
		assertEquals(list("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Afternoon Drive", "STATE_CHANGED Preparing", "STATE_CHANGED Playing"),
			send(service.getNextAction(), 0));
		send(service.getPrevAction(), 0);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		assertEquals("Park Bench", service.getNowPlayingTitle());
		// The second prev reaches track 0, the first.
		send(service.getPrevAction(), 0);
		// Before the first track, with repeat off, nothing changes.
		assertEquals(list(), send(service.getPrevAction(), 0));
		assertEquals(0, service.getPlaylist().getCurrentIndex());
	}

	/** Plays the track at index to its end under the repeat mode; returns the index playing next, -1 if stopped. */
	private int completeUnder(Playlist.RepeatMode mode, int index) {
		service.setRepeatMode(mode);
		send(service.getPlayAction(), index);
		// Moves the main looper's clock past the end of the 60000 ms track so that completion
		// fires.
		ShadowLooper.idleMainLooper(AppHost.TRACK_DURATION + 1000, TimeUnit.MILLISECONDS);
		AppHost.idle();
		return service.isPlaying() ? service.getPlaylist().getCurrentIndex() : -1;
	}

	@Test
	public void completionFollowsTheRepeatMode() {
		// Under OFF, track 0 advances to 1 and play stops after the last track; ONE_TRACK replays
		// track 2; ALL_TRACKS wraps from 3 to 0.
		assertEquals(1, completeUnder(Playlist.RepeatMode.OFF, 0));
		assertEquals(-1, completeUnder(Playlist.RepeatMode.OFF, 3));
		assertEquals(2, completeUnder(Playlist.RepeatMode.ONE_TRACK, 2));
		assertEquals(0, completeUnder(Playlist.RepeatMode.ALL_TRACKS, 3));
	}

	@Test
	public void anUnplayableSourceSendsError() throws IOException {
		// setDataSource for track 2's source will throw this IOException, which the service
		// reports as an error and a stop.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:18534/files/remote.wav"), new IOException("refused"));
		assertEquals(list("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED Afternoon Drive", "STATE_CHANGED Stopped",
			"ERROR Unable to play Afternoon Drive."), send(service.getPlayAction(), 2));
	}

	@Test
	public void aPlayForAnotherListLoadsItFirst() throws IOException {
		// The list is saved to disk and dropped from the service, so the play must go through the
		// load intent.
		new Playlist.PlaylistLoader(playlist(app)).save(app, "Audio534203_playlist.json");
		service.setPlaylist(null);
		Intent load = Audio534203_PlaylistManager.createLoadIntent(app, "Audio534203_playlist.json");
		app.startService(new Intent("com.Soldeno.LaguLetto.audio.action.PLAY", null, app, AudioService.class)
			.putExtra(EXTRA + "TRACK_INDEX", 1)
			.putExtra(EXTRA + "PLAYLIST_ID", SCREEN)
			.putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
		// Polled, since loading may take more than one idle.
		assertTrue(AppHost.idleUntil(service::isPlaying, 10000));
		assertEquals(SCREEN, service.getPlaylist().playlistId);
		assertEquals("Park Bench", service.getNowPlayingTitle());
	}
}
