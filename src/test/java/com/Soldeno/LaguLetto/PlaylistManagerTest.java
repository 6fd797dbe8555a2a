/*
 * Runs the same tests once for each of the four screen numbers. The constructor loads the screen's
 * playlist manager class by name and builds its action prefix, and the tests reach the class's
 * static methods by reflection. setUp starts AppHost, clears the manager's current playlist and
 * records each manager broadcast as its bare name plus any STATUS extra. send starts the manager
 * with an intent and polls AppHost until enough broadcasts have arrived.
 */
package com.Soldeno.LaguLetto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.Soldeno.LaguLetto.stubs.StreamServer;


import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One suite for the four screens' playlist managers, which share a protocol under their own prefixes. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Extras share one prefix across the screens, unlike actions and broadcasts.
	 */
	private static final String EXTRA = "com.Soldeno.LaguLetto.PlaylistManager.extra.";

	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each row is one constructor argument, and it also names the run.
		return Arrays.asList(new Object[][] {{"534191"}, {"534203"}, {"534207"}, {"534209"}});
	}

	private final Application app = RuntimeEnvironment.getApplication();
	private final String screen;
	private final Class<?> manager;
	private final String prefix;
	/** Each broadcast as "NAME" or "NAME STATUS". */
	private final List<String> sent = new ArrayList<>();

	public PlaylistManagerTest(String screen) throws ClassNotFoundException {
		this.screen = screen;
		manager = Class.forName("com.Soldeno.LaguLetto.Audio" + screen + "_PlaylistManager");
		prefix = "com.Soldeno.LaguLetto.Audio" + screen + ".PlaylistManager.";
	}

	/** Calls one of the manager's static methods by name. */
	private Object call(String name, Object... args) throws ReflectiveOperationException {
		// Matches on name and argument count only, so between same-count overloads the first one
		// listed by getDeclaredMethods is called; invoking with a null target needs the method to
		// be static.
		for (Method method : manager.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	@Before
	public void setUp() throws ReflectiveOperationException {
		AppHost.start();
		// The cast makes args a one-element array holding null rather than a null array.
		call("setCurrentPlaylist", (Playlist) null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String status = intent.getStringExtra(EXTRA + "STATUS");
				// The 10 skips "broadcast.", leaving entries such as "PLAYLIST_NOT_LOADED STALE".
				sent.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
			}
		}, filter);
	}

	private Intent intent(String action, String filename) {
		// The component is the manager class, which AppHost.idle resolves by name to hand it the
		// intent.
		return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
	}

	/** Starts the intent and waits for the given number of broadcasts; returns them all. */
	private List<String> send(Intent intent, int broadcasts) {
		sent.clear();
		app.startService(intent);
		// Waits for at least that many; any extra broadcasts that arrive in the same wait are
		// returned too.
		assertTrue(AppHost.idleUntil(() -> sent.size() >= broadcasts, 10000));
		return new ArrayList<>(sent);
	}

	private static List<String> list(String... entries) {
		return Arrays.asList(entries);
	}

	private int array(String name) {
		// Returns 0 if the screen has no such array.
		return app.getResources().getIdentifier("Audio" + screen + "_track_" + name, "array", app.getPackageName());
	}

	@Test
	public void loadsAFreshFileAndReportsStaleAndMissingOnes() throws Exception {
		// Every screen loads screen 534203's list, so the id checked below is the same in every
		// run.
		new Playlist.PlaylistLoader(AudioServiceTest.playlist(app)).save(app, "list.json");
		assertEquals(list("PLAYLIST_LOADED"), send((Intent) call("createLoadIntent", app, "list.json"), 1));
		assertEquals("com.Soldeno.LaguLetto.Audio534203", ((Playlist) call("getCurrentPlaylist")).playlistId);
		// The file is now older than the 1 ms max age below, so it reads as STALE.
		Thread.sleep(20);
		assertEquals(list("PLAYLIST_NOT_LOADED STALE"), send(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L), 1));
		assertEquals(list("PLAYLIST_NOT_LOADED NOT_FOUND"), send(intent("LOAD", "missing.json"), 1));
	}

	@Test
	public void expandsTheScreensArraysAndSavesTheResult() throws Exception {
		StreamServer.start();
		call("setCurrentPlaylist", new Playlist.PlaylistBuilder("list", "List").build());
		// A play for this list waits in AudioService until the manager hands the list on.
		AudioService service = AppHost.service(AudioService.class);
		// With no track index given, this play waits for the list with id "list".
		app.startService(new Intent(service.getPlayAction(), null, app, AudioService.class)
			.putExtra("com.Soldeno.LaguLetto.extra.PLAYLIST_ID", "list"));
		Intent expand = intent("EXPAND", "list.json")
			.putExtra(EXTRA + "FILES_RES_ID", array("files"))
			.putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions"))
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		assertEquals(list("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), send(expand, 2));
		Playlist expanded = (Playlist) call("getCurrentPlaylist");
		// A podcast feed, one entry in the arrays, becomes its two episodes.
		int files = app.getResources().getStringArray(array("files")).length;
		// The expanded count is the array length plus one when a feed is present; for example, 4
		// entries with one feed give 5 tracks.
		assertEquals(files + (Playlist.isExpandable(app, array("types"), array("files")) ? 1 : 0), expanded.getCount());
		assertEquals(app.getResources().getStringArray(array("titles"))[0], expanded.getItem(0).title);
		assertTrue(new File(app.getFilesDir(), "list.json").exists());
		AppHost.idle();
		// After idling, the waiting play holds the very object the manager expanded.
		assertSame(expanded, service.getPlaylist());
	}

	@Test
	public void savesTheCurrentPlaylist() throws Exception {
		call("setCurrentPlaylist", AudioServiceTest.playlist(app));
		assertEquals(list("PLAYLIST_SAVED"), send(intent("SAVE", "saved.json"), 1));
		assertTrue(new File(app.getFilesDir(), "saved.json").exists());
	}

	@Test
	public void reportsErrorsAndCancellation() throws Exception {
		// The three errors come from loading with no file name, saving with no current playlist,
		// and expanding without the array ids.
		assertEquals(list("ERROR ERROR_LOADING"), send(intent("LOAD", null), 1));
		assertEquals(list("ERROR ERROR_SAVING"), send(intent("SAVE", "saved.json"), 1));
		assertEquals(list("ERROR ERROR_EXPANDING"), send(intent("EXPAND", "list.json"), 1));
		call("setCurrentPlaylist", AudioServiceTest.playlist(app));
		// Not awaited; the cancel stays in force, so the load and the expand that follow both
		// report it.
		app.startService(intent("CANCEL", null));
		assertEquals(list("ERROR CANCELLED_LOADING"), send(intent("LOAD", "list.json"), 1));
		// Only the first broadcast is checked, since more may follow the cancel.
		assertEquals("ERROR CANCELLED_EXPANDING", send(intent("EXPAND", "list.json"), 1).get(0));
	}

	@Test
	public void theSavedStatusReadsBackAsLoadingExpandingOrSaving() throws Exception {
		// Each row pairs a stored status with the expected "isLoading isExpanding isSaving".
		String[][] expected = {{"LOADING", "true false false"}, {"EXPANDING", "true true true"},
			{"SAVING", "false false true"}, {"SAVED", "false false false"}};
		for (String[] row : expected) {
			// commit writes synchronously, so the calls below read this value.
			app.getSharedPreferences("com.Soldeno.LaguLetto.Audio" + screen + ".PlaylistManager", Context.MODE_PRIVATE)
				.edit().putString("STATUS", row[0]).commit();
			// row[0] names the failing row in the assertion message.
			assertEquals(row[0], row[1], call("isLoading", app) + " " + call("isExpanding", app) + " " + call("isSaving", app));
		}
	}
}
