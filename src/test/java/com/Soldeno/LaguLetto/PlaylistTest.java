/*
 * Exercises Playlist, its builder and loader, and AudioItem under Robolectric, against a local
 * HttpServer that each test starts on a free port. The server serves the stub podcast XML at /feed
 * and holds /slow requests open on the release latch, so a test can catch a builder in the middle
 * of a fetch. stopServer opens that latch before stopping, so no handler is left waiting.
 * screenBuilder and list give two ways to make playlists: one from a screen's resource arrays with
 * its key and playlist id, and one from generated asset names with a chosen mode and repeat mode.
 */
package com.Soldeno.LaguLetto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	/**
	 * Track types for two-entry track lists, an asset followed by a podcast; errorPaths also
	 * passes this array for the title and description arrays.
	 */
	private static final String[] TYPES = { "asset", "podcast" };

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * requested opens when /slow is first hit, which tells a test the builder is blocked in the
	 * fetch; release lets the /slow handler finish. JUnit makes a new instance for each test, so
	 * each test gets fresh one-count latches.
	 */
	private final CountDownLatch requested = new CountDownLatch(1), release = new CountDownLatch(1);
	private HttpServer server;
	private String base;

	/** Serves the stub podcast feed at /feed, and /slow answers only once the test releases it. */
	@Before
	public void startServer() throws IOException {
		final byte[] feed = Files.readAllBytes(Paths.get("stubs/www/files/podcast.xml"));
		// Port 0 asks the system for a free port, and base is built afterwards from the port
		// actually bound.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/feed", exchange -> {
			exchange.sendResponseHeaders(200, feed.length);
			exchange.getResponseBody().write(feed);
			exchange.close();
		});
		server.createContext("/slow", exchange -> {
			requested.countDown();
			try {
				// The wait is capped at 90 seconds so a handler thread is never held forever. An
				// interrupt is ignored, and in every case the exchange closes without sending a
				// response.
				release.await(90, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			exchange.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Opening the latch first lets a blocked /slow handler return before stop(0) shuts the
		// server down without waiting.
		release.countDown();
		server.stop(0);
	}

	/**
	 * The key and playlistId fields are set directly to the Audio534191 screen's values; later
	 * tests check that playlistId and folder survive expansion and a save.
	 */
	private Playlist.PlaylistBuilder screenBuilder() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
		builder.key = "Audio534191/playlist";
		builder.playlistId = "com.Soldeno.LaguLetto.Audio534191";
		return builder;
	}

	/**
	 * Builds count asset tracks named t0.wav, t1.wav and so on, using each name as file, title and
	 * description; for example, count 3 gives t0.wav to t2.wav. Mode and repeat mode are public
	 * fields, so they are set after build.
	 */
	private static Playlist list(int count, Playlist.PlaylistMode mode, Playlist.RepeatMode repeatMode) {
		String[] names = new String[count], types = new String[count];
		for (int i = 0; i < count; i++) {
			names[i] = "t" + i + ".wav";
			types[i] = "asset";
		}
		Playlist playlist = new Playlist.PlaylistBuilder("id", "name").addTracks(names, names, names, types).build();
		playlist.mode = mode;
		playlist.repeatMode = repeatMode;
		return playlist;
	}

	@Test
	public void buildsAScreensTracksFromItsResources() {
		Playlist playlist = screenBuilder().withTracks(context, R.array.Audio534191_track_files, R.array.Audio534191_track_titles,
			R.array.Audio534191_track_descriptions, R.array.Audio534191_track_types).build();
		// Five resource entries give five items: the podcast entry at index 4 stays a single
		// PODCAST item on this path and is not expanded.
		assertEquals(5, playlist.getCount());
		assertEquals("audio", playlist.folder);
		assertEquals(AudioItem.Source.ASSET, playlist.getItem(0).source);
		assertTrue(playlist.getItem(0).isAsset() && !playlist.getItem(0).isPlayable());
		assertTrue(playlist.getItem(2).isRemote() && playlist.getItem(2).isPlayable());
		assertTrue(playlist.getItem(3).source.isLive() && !playlist.getItem(3).isRemote());
		assertEquals(AudioItem.Source.PODCAST, playlist.getItem(4).source);
		// isExpandable is decided from the raw resource arrays alone, without building a playlist.
		assertTrue(Playlist.isExpandable(context, R.array.Audio534191_track_types, R.array.Audio534191_track_files));
		assertFalse(Playlist.isExpandable(context, R.array.Audio534203_track_types, R.array.Audio534203_track_files));
		// An item survives a parcel as the same track; the empty item is no track.
		Parcel parcel = Parcel.obtain();
		playlist.getItem(2).writeToParcel(parcel, 0);
		// The parcel must be rewound to position 0 before reading; otherwise createFromParcel
		// would start at the end of the written data.
		parcel.setDataPosition(0);
		AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		// indexOf finds the copy at 2 even though it is a different object, so items are matched
		// by content rather than by reference.
		assertEquals(2, playlist.indexOf(copy));
		assertEquals(playlist.getItem(2).title, copy.title);
		// Two empty items never count as the same track, and neither does null paired with a real
		// item.
		assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()) || AudioItem.areSame(null, copy));
	}

	@Test
	public void expandsAFeedIntoEpisodesAndKeepsTheIdentity() {
		// A screen playlist with no tracks supplies the id and name handed to the fresh builder
		// below.
		Playlist unexpanded = screenBuilder().build();
		Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(unexpanded.id, unexpanded.name);
		// Two entries become three items: a.wav, then the two episodes listed in the /feed XML, so
		// the episodes follow the asset in feed order.
		Playlist playlist = expander.addTracks(new String[] { "a.wav", base + "/feed" }, new String[] { "A", "" },
			new String[] { "", "" }, TYPES).build();
		assertEquals(3, playlist.getCount());
		AudioItem episode = playlist.getItem(2);
		assertEquals("Episode Two", episode.title);
		assertEquals("The second short episode.", episode.description);
		// The episode URI and the playlist fields come from the feed XML rather than from base, so
		// they keep the host and port written in that file.
		assertEquals("http://localhost:18534/files/remote.wav", episode.uri);
		assertTrue(episode.isRemote());
		assertEquals("en-us", playlist.language);
		assertEquals("Music", playlist.category);
		assertEquals("LaguLetto", playlist.author);
		assertEquals("http://localhost:18534/files/cover.png", playlist.artwork);
		assertEquals("http://localhost:18534/", playlist.url);
		assertEquals("A small podcast feed served on this machine.", playlist.description);
		// isSameAs still holds across expansion, while matches tells the different track lists
		// apart.
		assertTrue(playlist.isSameAs(unexpanded) && !playlist.matches(unexpanded));
		// The expander was given only an id and a name, yet its playlistId and folder equal the
		// screen's values.
		assertEquals("com.Soldeno.LaguLetto.Audio534191", playlist.playlistId);
		assertEquals("audio", playlist.folder);
		assertFalse(playlist.isSameAs(list(1, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF)));
	}

	@Test
	public void saveAndLoadKeepIdentityAndState() throws IOException {
		Playlist playlist = screenBuilder().withTracks(context, R.array.Audio534209_track_files, R.array.Audio534209_track_titles,
			R.array.Audio534209_track_descriptions, R.array.Audio534209_track_types).build();
		// Shuffle mode is set before shuffle() so that the saved state holds a shuffled order;
		// setCurrentIndex(3) is then expected to come back as 3 after loading.
		playlist.mode = Playlist.PlaylistMode.SHUFFLE;
		playlist.shuffle();
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.playbackState = AudioService.PlaybackState.Paused;
		playlist.setCurrentIndex(3);
		playlist.author = "me";
		// trackFiles is replaced after build while item 4 still loads intact, which shows that
		// items and trackFiles are saved separately.
		playlist.trackFiles = new String[] { "x" };
		// The saved time must fall between this moment and the moment the check runs after the
		// load.
		long before = System.currentTimeMillis();
		new Playlist.PlaylistLoader(playlist).save(context, "list.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "list.json");
		Playlist loaded = loader.getPlaylist(context);
		assertTrue(loaded.matches(playlist));
		assertTrue(loader.loadedTimeMillis >= before && loader.loadedTimeMillis <= System.currentTimeMillis());
		assertEquals(3, loaded.getCurrentIndex());
		assertEquals(Playlist.PlaylistMode.SHUFFLE, loaded.mode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		assertEquals(AudioService.PlaybackState.Paused, loaded.playbackState);
		assertEquals(playlist.playlistId, loaded.playlistId);
		assertEquals("audio", loaded.folder);
		assertEquals("me", loaded.author);
		// A description that was never set stays null through save and load.
		assertNull(loaded.description);
		assertArrayEquals(new String[] { "x" }, loaded.trackFiles);
		assertEquals(playlist.getItem(4).title, loaded.getItem(4).title);
		assertEquals(4, loaded.indexOfUri(playlist.getUri(4)));
	}

	@Test
	public void advanceAndPreviousFollowTheRepeatAndShuffleModes() {
		// Three advances succeed and end at index 2, so the first one lands on track 0; a fourth
		// advance fails and the index stays at 2.
		Playlist playlist = list(3, Playlist.PlaylistMode.SEQUENTIAL, Playlist.RepeatMode.OFF);
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL) && playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		// With ALL_TRACKS, advancing past the last track wraps to 0, and previous from 0 wraps
		// back to 2.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(playlist.playPrevious());
		assertEquals(2, playlist.getCurrentIndex());
		// ONE_TRACK repeats the current track only on COMPLETED; previous still steps to 1, a
		// manual advance still reaches 2, and a manual advance from the last track fails.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		assertTrue(playlist.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(2, playlist.getCurrentIndex());
		assertTrue(playlist.playPrevious());
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL) && playlist.isPlayable(2));
		assertFalse(playlist.advance(Playlist.AdvanceReason.MANUAL));
		playlist.repeatMode = Playlist.RepeatMode.OFF;
		// With repeat off, previous from the first track has nowhere to go.
		playlist.setCurrentIndex(0);
		assertFalse(playlist.playPrevious());

		// Shuffled, every track plays once per round; previous goes back the same way.
		Playlist shuffled = list(5, Playlist.PlaylistMode.SHUFFLE, Playlist.RepeatMode.ALL_TRACKS);
		// round records the order of one shuffled pass, so the wrap and the steps back can be
		// checked against it.
		int[] round = new int[5];
		Set<Integer> seen = new HashSet<>();
		for (int i = 0; i < 5; i++) {
			assertTrue(shuffled.advance(Playlist.AdvanceReason.MANUAL));
			seen.add(round[i] = shuffled.getCurrentIndex());
		}
		assertEquals(5, seen.size());
		// The sixth advance starts the next round at round[0], so the same order is reused; two
		// previous steps then go round[0] to round[4] to round[3].
		assertTrue(shuffled.advance(Playlist.AdvanceReason.COMPLETED));
		assertEquals(round[0], shuffled.getCurrentIndex());
		assertTrue(shuffled.playPrevious() && shuffled.playPrevious());
		assertEquals(round[3], shuffled.getCurrentIndex());
		shuffled.repeatMode = Playlist.RepeatMode.OFF;
		// With repeat off, one advance reaches round[4], the end of the order, and the next
		// advance fails there.
		assertTrue(shuffled.advance(Playlist.AdvanceReason.MANUAL));
		assertFalse(shuffled.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(round[4], shuffled.getCurrentIndex());
	}

	@Test
	public void errorPaths() throws Exception {
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		try {
			// Loading a name that was never saved throws FileNotFoundException, and hasFailed
			// reports the failure afterwards.
			loader.load(context, "absent.json");
			fail();
		} catch (FileNotFoundException e) {
			assertTrue(loader.hasFailed());
		}

		// A feed on a server that is gone fails the build without a cancel.
		String gone = base + "/feed";
		// The URL is captured before the stop, so it points at a port with no listener.
		server.stop(0);
		Playlist.PlaylistBuilder unreachable = new Playlist.PlaylistBuilder("id", "name");
		assertNull(unreachable.addTracks(new String[] { "a.wav", gone }, TYPES, TYPES, TYPES).build());
		assertFalse(unreachable.isCancelled());

		// Restarting binds a new port and rebuilds base; the latches are still untouched, so /slow
		// will block.
		startServer();
		final Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder("id", "name");
		// addTracks runs on its own thread because the fetch of /slow blocks the caller.
		Thread worker = new Thread(() -> expander.addTracks(new String[] { "a.wav", base + "/slow" }, TYPES, TYPES, TYPES));
		worker.start();
		assertTrue(requested.await(30, TimeUnit.SECONDS));
		assertTrue(expander.isRunning());
		// The /slow handler still holds its response until release opens in stopServer, so the
		// worker can only end within 30 seconds because cancel stops addTracks.
		expander.cancel();
		worker.join(30000);
		assertFalse(worker.isAlive());
		assertTrue(expander.isCancelled());
		assertNull(expander.build());
	}
}
