/*
 * Runs AudioCacheService against a local HTTP server started for each test. setUp binds the server
 * to a free port, starts AppHost and registers a receiver for cache, download-progress and loader
 * broadcasts. It also takes the service instance that AppHost hands started intents to, so direct
 * calls on acs and intents sent with send reach the same object. Tests wait with await, which
 * idles AppHost for up to 10 s until a broadcast whose action ends with the given text is heard.
 * tearDown releases held responses and calls onDestroy before stopping the server.
 */
package com.Soldeno.LaguLetto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.stream.Collectors;

/**
 * The audio cache through AudioCacheService's intents and calls, against a small HTTP server: paths
 * ending in .html are text/html, the rest audio/wav; under /hold the body stops after 4 bytes until
 * the test releases it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String X = "com.Soldeno.LaguLetto.extra.";
	private static final String CACHE = "com.Soldeno.LaguLetto.AudioCache.";
	/**
	 * These are 20 ASCII bytes; the handler writes the first 4, then the other 16.
	 */
	private static final byte[] WAV = "RIFF....WAVEfmt data".getBytes();

	/**
	 * It starts with no permits, so a /hold request blocks until the test releases it; tearDown's
	 * release(10) frees up to ten blocked handlers.
	 */
	private final Semaphore hold = new Semaphore(0);
	private final List<Intent> heard = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};
	/**
	 * Written on a server thread and read on the test thread.
	 */
	private volatile String accept;
	private HttpServer server;
	private Application app;
	private AudioCacheService acs;

	@Before
	public void setUp() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// With a thread per request, one handler blocked on hold does not keep other requests from
		// being served.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			accept = exchange.getRequestHeaders().getFirst("Accept");
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html" : "audio/wav");
			// The full length is declared up front, so the client knows the total of 20 before any
			// body arrives.
			exchange.sendResponseHeaders(200, WAV.length);
			OutputStream out = exchange.getResponseBody();
			out.write(WAV, 0, 4);
			// The first 4 bytes reach the client before the handler may wait, so a held download
			// is already under way rather than not yet started.
			out.flush();
			if (path.startsWith("/hold")) {
				hold.acquireUninterruptibly();
			}
			out.write(WAV, 4, WAV.length - 4);
			out.close();
		});
		server.start();
		AppHost.start();
		app = RuntimeEnvironment.getApplication();
		IntentFilter filter = new IntentFilter();
		for (String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
			filter.addAction(CACHE + "broadcast." + action);
		}
		filter.addAction("com.Soldeno.LaguLetto.FileDownloader.broadcast.PROGRESS");
		filter.addAction("com.Soldeno.LaguLetto.AudioCacheLoader.broadcast.LOADED");
		// A filter that lists a category still matches intents that carry none.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		// This is the same instance that AppHost.idle passes started intents to.
		acs = AppHost.service(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		// Done before stopping the server, so no handler is left waiting on the semaphore.
		hold.release(10);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// The LocalBroadcastManager outlives the test: take this service's receivers off it
		acs.onDestroy();
		server.stop(0);
	}

	private String uri(String path) {
		// Port 0 at create let the system pick a port, which is read back here.
		return "http://localhost:" + server.getAddress().getPort() + path;
	}

	private List<Intent> heard(String action) {
		// Matches by suffix. "LOADED" alone would also match "DOWNLOADED" and AudioCacheLoader's
		// LOADED, which is why the tests pass longer suffixes such as
		// "AudioCache.broadcast.LOADED".
		return heard.stream().filter(i -> i.getAction().endsWith(action)).collect(Collectors.toList());
	}

	private boolean await(String action) {
		// Returns false after 10 s, which the callers' assertTrue turns into a failure.
		return AppHost.idleUntil(() -> !heard(action).isEmpty(), 10000);
	}

	private Intent intent(String action, String key, String value) {
		return new Intent(CACHE + "action." + action, null, app, AudioCacheService.class).putExtra(X + key, value);
	}

	private void send(String action, String key, String value) {
		app.startService(intent(action, key, value));
	}

	@Test
	public void downloadFillsTheCacheAndSavesTheMap() throws Exception {
		// Selected first so that the map is saved to download.dat, which is read back below.
		acs.selectFile("download.dat");
		String uri = uri("/files/a.wav");
		send("DOWNLOAD", "FROM_URI", uri);
		assertTrue(await("AudioCache.broadcast.SAVED"));
		assertEquals("audio/*", accept);
		// The last progress broadcast carries the final count: 20 of 20 bytes.
		Intent progress = heard("PROGRESS").get(heard("PROGRESS").size() - 1);
		assertEquals(WAV.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
		assertEquals(WAV.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
		CacheItem item = acs.getCacheItem(uri);
		assertTrue(item.completed);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		// The screens ask with the stored path, the service with the URI
		assertArrayEquals(WAV, Files.readAllBytes(new File(acs.getFilePath(item.filePath)).toPath()));
		assertEquals(item.filePath, acs.getFilePath(uri));
		assertTrue(AudioCacheMap.load(app, "download.dat").isCached(uri));
		assertTrue(shadowOf(acs).isForegroundStopped());

		// Found in the cache: no "Downloading" notification is left up
		send("DOWNLOAD", "FROM_URI", uri);
		assertTrue(await("ALREADY_IN_CACHE"));
		assertTrue(shadowOf(acs).isForegroundStopped());
	}

	@Test
	public void autoplayIntentIsSentOnceWhenTheDownloadEnds() {
		PendingIntent play = PendingIntent.getBroadcast(app, 1, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		app.startService(intent("DOWNLOAD", "FROM_URI", uri("/files/b.wav"))
				.putExtra(X + "AUTOPLAY", true).putExtra(X + "AUTOPLAY_INTENT", play));
		assertTrue(await("AudioCache.broadcast.DOWNLOADED"));
		// One more idle lets any second autoplay broadcast arrive before counting, so a count of 1
		// shows it was sent just once.
		AppHost.idle();
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());
		// Already in the cache, it plays at once
		acs.startDownload(uri("/files/b.wav"), false, true, play);
		// The count rises with no idle in between, so for a cached URI the autoplay intent is sent
		// within the call itself.
		assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());
	}

	@Test
	public void refusedMimeTypeEndsInAnErrorWithItsMessage() {
		String uri = uri("/page.html");
		send("DOWNLOAD", "FROM_URI", uri);
		assertTrue(await("ERROR"));
		assertTrue(heard("ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.Status.ERROR, acs.getCacheItem(uri).status);
		// No file, complete or partial, is left for the refused URI.
		assertFalse(new File(acs.getFilePath(uri)).exists());
		assertTrue(shadowOf(acs).isForegroundStopped());
	}

	@Test
	public void cancelStopsADownloadUnderWay() {
		String uri = uri("/hold/c.wav");
		send("DOWNLOAD", "FROM_URI", uri);
		// The handler is now blocked after 4 bytes, so the download is in progress when it is
		// cancelled.
		assertTrue(AppHost.idleUntil(() -> acs.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING, 10000));
		acs.cancelDownload(uri);
		AppHost.idle();
		// Released only after the cancel, so the rest of the body arrives and must not turn into a
		// completed download.
		hold.release();
		assertTrue(AppHost.idleUntil(() -> acs.getCacheItem(uri).status == CacheItem.Status.CANCELLED, 10000));
		assertFalse(new File(acs.getFilePath(uri)).exists());
		assertTrue(heard("AudioCache.broadcast.DOWNLOADED").isEmpty());
		assertTrue(shadowOf(acs).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile() {
		String uri = uri("/files/d.wav");
		send("DOWNLOAD", "FROM_URI", uri);
		assertTrue(await("AudioCache.broadcast.DOWNLOADED"));
		File file = new File(acs.getFilePath(uri));
		assertTrue(file.exists());
		send("DELETE", "FROM_URI", uri);
		assertTrue(await("DELETED"));
		assertFalse(file.exists());
		assertFalse(acs.isCached(uri));
	}

	@Test
	public void saveCacheAndLoadCacheRoundTrip() throws Exception {
		// Neither URI was downloaded; these calls create the entry that the round trip must keep.
		acs.setStatus("http://x/r.wav", CacheItem.Status.PAUSED);
		acs.setProgress("http://x/r.wav", 42);
		send("SAVE_CACHE", "FILENAME", "roundtrip.dat");
		assertTrue(await("AudioCache.broadcast.SAVED"));
		send("LOAD_CACHE", "FILENAME", "roundtrip.dat");
		assertTrue(await("AudioCacheLoader.broadcast.LOADED"));
		CacheItem loaded = AudioCacheService.getRegisteredMap("roundtrip.dat").getItem("http://x/r.wav");
		// The loaded item lives in the map registered under the file name, a different object from
		// the service's own entry.
		assertNotSame(acs.getCacheItem("http://x/r.wav"), loaded);
		assertEquals(CacheItem.Status.PAUSED, loaded.status);
		assertEquals(42, loaded.progress);
	}

	@Test
	public void aChangeMadeWhileASaveIsUnderWayIsSavedNext() throws Exception {
		acs.setStatus("http://x/a.wav", CacheItem.Status.PAUSED);
		// The save starts at once; b changes before its result arrives
		acs.onStartCommand(intent("SAVE_CACHE", "FILENAME", "changes.dat"), 0, 1);
		// Gives the save a moment to start before b changes.
		Thread.sleep(5);
		acs.setStatus("http://x/b.wav", CacheItem.Status.PAUSED);
		assertTrue(await("AudioCache.broadcast.SAVED"));
		// Cleared so that the next await sees only the second save's broadcast.
		heard.clear();
		// With ONLY_IF_CHANGED set, a second SAVED shows that b's change was still pending after
		// the first save.
		app.startService(intent("SAVE_CACHE", "FILENAME", "changes.dat").putExtra(X + "ONLY_IF_CHANGED", true));
		assertTrue(await("AudioCache.broadcast.SAVED"));
	}

	@Test
	public void loadAndMergeTakesInAnotherCacheFileAndDeletesIt() {
		acs.setCompleted("http://x/m.wav", true);
		// The first file selected takes in the entries collected without a file
		acs.selectFile("old.dat");
		AppHost.idle();
		assertTrue(acs.isCached("http://x/m.wav"));
		// Leaving it saves it, and the next file starts from an empty map
		acs.selectFile("merged.dat");
		assertTrue(await("AudioCache.broadcast.SAVED"));
		// The new file's map does not hold m, so the merge below must bring it back.
		assertFalse(acs.hasEntry("http://x/m.wav"));
		acs.loadAndMerge("old.dat");
		assertTrue(await("AudioCache.broadcast.LOADED"));
		assertTrue(acs.isCached("http://x/m.wav"));
		// The merged file is deleted in the background, hence the polling.
		assertTrue(AppHost.idleUntil(() -> !app.getFileStreamPath("old.dat").exists(), 10000));
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThroughTheUpdater() throws Exception {
		acs.selectFile("first.dat");
		String uri = uri("/hold/u.wav");
		send("DOWNLOAD", "FROM_URI", uri);
		assertTrue(AppHost.idleUntil(() -> acs.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING, 10000));
		acs.selectFile("second.dat");
		// first.dat is saved as it is left, before the download ends
		assertTrue(await("AudioCache.broadcast.SAVED"));
		hold.release();
		assertTrue(await("AudioCache.broadcast.DOWNLOADED"));
		// The finished download is recorded in first.dat's stored map, not in the map now
		// selected.
		assertFalse(acs.hasEntry(uri));
		assertTrue(AudioCacheMap.load(app, "first.dat").isCached(uri));
		assertTrue(shadowOf(acs).isForegroundStopped());
	}
}
