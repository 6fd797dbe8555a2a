/*
 * Drives each of four screen activities end to end under Robolectric, on a tall phone-sized
 * display. Before each test, StreamServer and AppHost are started, the screen's track types are
 * read from its resource arrays to work out how many rows its list should show, and the activity
 * is launched and idled until that many rows appear. The helpers click views, options and context
 * menu entries, then idle AppHost so that queued work settles before the assertions run. Player
 * and cache state is read directly from the services obtained through AppHost.service.
 */
package com.Soldeno.LaguLetto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.Soldeno.LaguLetto.stubs.StreamServer;
import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/**
 * The jobs of a player screen, run over each screen class as the app starts it: its host hands the
 * intents to the services and the stand-in server serves the network tracks.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1200dp")
public class ScreenTest {

	/**
	 * The {0} name labels each run with its screen name, which serves both as an activity class
	 * name and as the prefix of that screen's resources.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		return Arrays.asList(new Object[][] {{"Audio534191"}, {"Audio534203"}, {"Audio534207"}, {"Audio534209"}});
	}

	private final String screen;
	private ActivityController<? extends Activity> controller;
	private Activity activity;
	private List<String> types;
	private int expectedRows;

	public ScreenTest(String screen) {
		this.screen = screen;
	}

	@Before
	public void startHost() throws Exception {
		StreamServer.start();
		AppHost.start();
		types = Arrays.asList(array("track_types"));
		// Each podcast entry is expanded into the two episodes of the stand-in feed.
		expectedRows = types.size() + (int) types.stream().filter("podcast"::equals).count();
		launch();
	}

	private String[] array(String name) {
		Resources resources = RuntimeEnvironment.getApplication().getResources();
		// Looks up names such as Audio534191_track_types; if a screen lacks the array,
		// getIdentifier returns 0 and getStringArray throws.
		return resources.getStringArray(resources.getIdentifier(screen + "_" + name, "array", "com.Soldeno.LaguLetto"));
	}

	private void launch() throws ClassNotFoundException {
		// The activity class is loaded by name from the parameter, and setup() takes it through
		// create, start and resume.
		controller = Robolectric.buildActivity(Class.forName("com.Soldeno.LaguLetto." + screen).asSubclass(Activity.class)).setup();
		activity = controller.get();
		// The rows appear only after the list is built, possibly after a feed fetch, so launch
		// waits for the count instead of reading it once.
		assertTrue(AppHost.idleUntil(() -> rows() == expectedRows, 20000));
	}

	private int rows() {
		RecyclerView.Adapter adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		// -1 while no adapter is set, so it can never equal expectedRows before the list exists.
		return adapter == null ? -1 : adapter.getItemCount();
	}

	private View row(int position) {
		RecyclerView list = activity.findViewById(R.id.recycler);
		// Scrolling and idling the main looper binds the row; findViewHolderForAdapterPosition
		// gives null for a position that is not bound.
		list.scrollToPosition(position);
		shadowOf(Looper.getMainLooper()).idle();
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	private AudioService player() {
		return AppHost.service(AudioService.class);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		AppHost.idle();
	}

	private void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		AppHost.idle();
	}

	/** Opens a track's context menu and picks the entry of each group, as long presses would. */
	private void contextItem(int position, int... groups) {
		// The menu is rebuilt for each group, so a later pick sees any state left by an earlier
		// one; if several entries share the group, the last one wins.
		for (int group : groups) {
			ContextMenuBuilder menu = new ContextMenuBuilder(activity);
			row(position).createContextMenu(menu);
			MenuItem picked = null;
			for (int i = 0; i < menu.size(); i++) {
				if (menu.getItem(i).getGroupId() == group) {
					picked = menu.getItem(i);
				}
			}
			assertNotNull("no entry of group " + group + " for track " + position, picked);
			assertTrue(activity.onContextItemSelected(picked));
		}
		AppHost.idle();
	}

	private boolean shown(int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private void play(int position) {
		row(position).performClick();
		// Checking the current index against position proves the tapped row is playing, not a
		// track that was already playing.
		assertTrue(AppHost.idleUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == position, 10000));
	}

	@Test
	public void opensWithItsTracksAndLoadsTheSavedListNextTime() throws Exception {
		// The title string resource is found by reflection as screen + "_activity_title".
		assertEquals(activity.getString(R.string.class.getField(screen + "_activity_title").getInt(null)), activity.getTitle().toString());
		assertEquals(array("track_titles")[0], ((TextView) row(0).findViewById(R.id.title)).getText().toString());
		if (types.contains("podcast")) {
			// The expanded list was saved; the next start loads it instead of expanding again.
			controller.pause().stop().destroy();
			AppHost.idle();
			launch();
			assertEquals(expectedRows, rows());
		}
	}

	@Test
	public void tappingATrackPlaysItAndTheControlsFollow() {
		play(0);
		// The playing track's row is highlighted, the others are not.
		assertNotEquals(Color.TRANSPARENT, ((ColorDrawable) row(0).getBackground()).getColor());
		assertEquals(Color.TRANSPARENT, ((ColorDrawable) row(1).getBackground()).getColor());
		assertFalse(shown(R.id.play));
		assertTrue(shown(R.id.pause));
		assertEquals(TimeFormatter.format(AppHost.TRACK_DURATION), text(R.id.time_total));
		assertEquals(player().getNowPlayingTitle(), text(R.id.track_title));
	}

	@Test
	public void pausePlayNextPreviousAndSeek() {
		// With no track chosen, Play starts the first one.
		click(R.id.play);
		assertTrue(AppHost.idleUntil(() -> player().isPlaying() && player().getPlaylist().getCurrentIndex() == 0, 10000));
		click(R.id.pause);
		assertTrue(AppHost.idleUntil(() -> player().isPaused() && shown(R.id.play), 5000));
		// While paused, the current time blinks every half second.
		int timeShown = activity.findViewById(R.id.time_current).getVisibility();
		// Advancing the main looper clock by 500 ms must flip the visibility.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertNotEquals(timeShown, activity.findViewById(R.id.time_current).getVisibility());
		click(R.id.play);
		assertTrue(AppHost.idleUntil(() -> player().isPlaying() && shown(R.id.pause), 5000));
		click(R.id.next);
		assertTrue(AppHost.idleUntil(() -> player().getPlaylist().getCurrentIndex() == 1 && player().isPlaying(), 5000));
		click(R.id.prev);
		assertTrue(AppHost.idleUntil(() -> player().getPlaylist().getCurrentIndex() == 0 && player().isPlaying(), 5000));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calling the listener directly with fromUser true acts like a drag to 30000 ms, which the
		// label shows as 0:30.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		assertTrue(AppHost.idleUntil(() -> text(R.id.time_current).equals("0:30"), 5000));
		assertTrue(player().getPosition() >= 30000);
	}

	@Test
	public void shuffleAndRepeatAreRememberedAcrossARestart() throws Exception {
		// Both modes are set through the indicators and the options menu, and then the activity is
		// destroyed and relaunched.
		click(R.id.indicator_shuffle);
		click(R.id.indicator_repeat);
		menu(R.id.repeat_mode_all);
		controller.pause().stop().destroy();
		AppHost.idle();
		launch();
		// After the relaunch, Play is pressed so the service holds a playlist whose modes can be
		// read.
		click(R.id.play);
		assertTrue(AppHost.idleUntil(() -> player().getPlaylist() != null, 5000));
		assertEquals(Playlist.PlaylistMode.SHUFFLE, player().getPlaylist().mode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getPlaylist().repeatMode);
		menu(R.id.shuffle_mode_off);
		click(R.id.indicator_repeat);
		assertEquals(Playlist.PlaylistMode.SEQUENTIAL, player().getPlaylistMode());
		assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
	}

	@Test
	public void sharesThePlayingTrackFromTheMenuAndAnyTrackFromItsMenu() {
		// indexOf gives -1 when the screen has no remote entry, and the array lookup then throws,
		// so this test needs both a remote and an asset entry.
		int remote = types.indexOf("remote");
		String uri = array("track_files")[remote];
		play(remote);
		menu(R.id.share);
		Intent shared = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, shared.getAction());
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).endsWith(uri));
		// Group 4 of a row's menu starts a share; for the asset, the shared text carries the track
		// title.
		contextItem(types.indexOf("asset"), 4);
		shared = shadowOf(activity).getNextStartedActivity();
		assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(array("track_titles")[types.indexOf("asset")]));
	}

	@Test
	public void refreshExpandsTheListAgain() {
		if (!types.contains("podcast")) {
			return;
		}
		// Track 1 is playing so the check below can show the refresh keeps it current.
		play(1);
		Playlist before = player().getPlaylist();
		menu(R.id.refresh);
		// The comparison is by reference, so the refresh must install a new Playlist object.
		assertTrue(AppHost.idleUntil(() -> player().getPlaylist() != before, 10000));
		assertEquals(expectedRows, rows());
		// The refreshed list keeps the playing track current.
		assertEquals(1, player().getPlaylist().getCurrentIndex());
	}

	@Test
	public void showsTrackInfoForALiveStreamAndAnAsset() {
		int stream = types.indexOf("stream");
		// Group 6 opens the track info dialog; for the stream, the shoutcast field becomes visible
		// once its status arrives.
		contextItem(stream, 6);
		assertTrue(AppHost.idleUntil(() -> trackInfo(R.id.shoutcast_text) != null
			&& trackInfo(R.id.shoutcast_text).getVisibility() == View.VISIBLE, 10000));
		assertTrue(trackInfo(R.id.title_text).getText().toString().startsWith(array("track_titles")[stream]));
		// Dismissing the dialog means the next wait only succeeds once the asset's dialog is up.
		ShadowDialog.getLatestDialog().dismiss();
		int asset = types.indexOf("asset");
		contextItem(asset, 6);
		assertTrue(AppHost.idleUntil(() -> trackInfo(R.id.title_text) != null
			&& trackInfo(R.id.title_text).getText().toString().equals(array("track_titles")[asset]), 10000));
		assertEquals(View.GONE, trackInfo(R.id.shoutcast_text).getVisibility());
	}

	/** A view of the track info dialog on screen; null while another dialog, or none, is up. */
	private TextView trackInfo(int id) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null when no dialog is showing, so the idleUntil conditions can wait for the
		// dialog to appear.
		return dialog != null && dialog.isShowing() ? (TextView) dialog.findViewById(id) : null;
	}

	@Test
	public void setsARingtoneANotificationSoundAndAnAlarmAfterThePermissionSteps() {
		int asset = types.indexOf("asset");
		// With MODE_ERRORED the app lacks the write-settings grant, so picking group 1 first shows
		// a dialog whose positive button opens the system settings screen.
		writeSettings(AppOpsManager.MODE_ERRORED);
		contextItem(asset, 1);
		// Writing settings needs the user's grant first, then the storage permission.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		AppHost.idle();
		Intent settings = shadowOf(activity).getNextStartedActivity();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
		// The grant is switched to allowed before the result comes back, as if the user had
		// granted it in settings.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
		AppHost.idle();
		shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
			new int[] {PackageManager.PERMISSION_GRANTED});
		assertTrue(AppHost.idleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE) != null, 10000));
		// With both grants already held, groups 2 and 3 set their sounds without any further
		// steps.
		contextItem(asset, 2);
		contextItem(asset, 3);
		assertTrue(AppHost.idleUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION) != null
			&& RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM) != null, 10000));
	}

	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE))
			.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), activity.getPackageName(), mode);
	}

	@Test
	public void cacheEntriesDownloadPlayCancelDeleteAndRewind() {
		int remote = types.indexOf("remote");
		String uri = array("track_files")[remote];
		AudioCacheService cache = AppHost.service(AudioCacheService.class);
		// Group 12 caches the remote track and group 19 removes it again.
		contextItem(remote, 12);
		assertTrue(AppHost.idleUntil(() -> cache.isCached(uri), 10000));
		contextItem(remote, 19);
		assertTrue(AppHost.idleUntil(() -> !cache.isCached(uri), 10000));
		// While the downloader is busy with an endless stream, a download waits, and a cancel stops it.
		String stream = array("track_files")[types.indexOf("stream")];
		// The stream never ends, so the downloader stays busy and the remote download queued by
		// group 12 waits; group 13 then cancels it, and cancelling the stream frees the
		// downloader.
		cache.download(stream);
		contextItem(remote, 12, 13);
		cache.cancelDownload(stream);
		assertTrue(AppHost.idleUntil(() -> cache.getCacheItem(uri).status == CacheItem.Status.CANCELLED, 10000));
		// Group 11 caches the track and plays it, making it current.
		contextItem(remote, 11);
		assertTrue(AppHost.idleUntil(() -> cache.isCached(uri) && player().isPlaying()
			&& player().getPlaylist().getCurrentIndex() == remote, 10000));
		player().seekTo(20000);
		contextItem(remote, 18);
		// Group 18 moves the position back below the 20000 ms seek; groups 16 and 17 then pause
		// and stop playback.
		assertTrue(player().getPosition() < 20000);
		contextItem(remote, 16);
		assertTrue(AppHost.idleUntil(() -> player().isPaused(), 5000));
		contextItem(remote, 17);
		assertTrue(AppHost.idleUntil(() -> player().getPlaybackState() == AudioService.PlaybackState.Stopped, 5000));
	}

	@Test
	public void stopFromTheMenu() {
		play(0);
		menu(R.id.stop);
		assertTrue(AppHost.idleUntil(() -> player().getPlaybackState() == AudioService.PlaybackState.Stopped && shown(R.id.play), 5000));
	}

	@Test
	public void keepsItsStateAcrossARotation() {
		play(1);
		// recreate runs a configuration change, so the activity must be read again from the
		// controller.
		controller.recreate();
		activity = controller.get();
		assertTrue(AppHost.idleUntil(() -> shown(R.id.pause), 5000));
		assertEquals(player().getNowPlayingTitle(), text(R.id.track_title));
		assertEquals(expectedRows, rows());
	}
}
