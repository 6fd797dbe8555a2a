/*
 * Tests three background tasks that fetch track details and hand them to callbacks on the main
 * thread. StreamInfoTask reads a stream server's status page and reports either a PlaylistResult,
 * or a status string with a negative reason code followed by the empty result. AssetInfoTask and
 * MetadataFetchTask read tags through MediaMetadataRetriever, whose Robolectric shadow is loaded
 * with metadata beforehand. Every callback goes through note, which asserts it ran on the main
 * looper before recording it.
 */
package com.Soldeno.LaguLetto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.Soldeno.LaguLetto.stubs.StreamServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

	/** What the listeners received, in order, each noted with whether it came on the main thread. */
	private final List<Object> received = new ArrayList<>();

	/**
	 * Status callbacks are flattened to the form "reason html" so that whole sequences can be
	 * compared as lists.
	 */
	private final StreamInfoTask.PlaylistListener listener = new StreamInfoTask.PlaylistListener() {
		@Override
		public void onResult(PlaylistResult result) {
			note(result);
		}

		@Override
		public void onStatusChanged(String html, int reason) {
			note(reason + " " + html);
		}
	};

	private void note(Object value) {
		assertSame(Looper.getMainLooper(), Looper.myLooper());
		received.add(value);
	}

	/** Runs the task on the URL and returns what its listener received. */
	private List<Object> status(String url) {
		received.clear();
		new StreamInfoTask(listener).execute(url);
		// A run counts as finished once a PlaylistResult is the last thing received, after any
		// status messages.
		assertTrue(AppHost.idleUntil(() -> received.size() > 0 && received.get(received.size() - 1) instanceof PlaylistResult, 20000));
		// Returns a copy, so the next call's clear does not change a list already returned.
		return new ArrayList<>(received);
	}

	@Before
	public void setUp() {
		AppHost.start();
	}

	@Test
	public void streamStatusIsReadFromTheServer() throws Exception {
		String stream = "http://localhost:" + StreamServer.start() + "/stream";
		// Holding one connection open gives the server at least one listener to count when the
		// task reads its status.
		try (InputStream listening = new URL(stream).openStream()) {
			listening.read();
			List<Object> got = status(stream);
			assertEquals(1, got.size());
			PlaylistResult result = (PlaylistResult) got.get(0);
			assertEquals(1, result.online);
			assertTrue(result.currentListeners >= 1 && result.peakListeners >= result.currentListeners && result.uniqueListeners >= 1);
			assertEquals(32, result.maxListeners);
			assertEquals(128, result.bitrate);
			assertEquals("Local test stream", result.getStreamTitle());
		}
	}

	@Test
	public void anUnreadablePageIsReportedAndGivesTheEmptyResult() throws Exception {
		String[] page = new String[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		// The task is given a /stream URL but is served here only at /7.html on the same host;
		// page[0] lets each case change the body between runs.
		server.createContext("/7.html", exchange -> {
			byte[] body = page[0].getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String stream = "http://localhost:" + server.getAddress().getPort() + "/stream";
		page[0] = "<html>Server busy</html>";
		// A page without the comma list gives reason -1, and a comma list with a non-numeric field
		// gives -3; each status is followed by the empty result.
		assertEquals(List.of("-1 " + page[0], PlaylistResult.empty()), status(stream));
		page[0] = "<html><body>3,1,many,32,5,128,Title</body></html>";
		assertEquals(List.of("-3 " + page[0], PlaylistResult.empty()), status(stream));
		server.stop(0);
		// No server at all: no page to report.
		assertEquals(List.of(PlaylistResult.empty()), status(stream));
	}

	@Test
	public void assetAndRemoteTagsAreRead() throws Exception {
		AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("audio/track1.wav");
		// The data source is built from the same descriptor, offset and length that the test hands
		// to AssetInfoTask.
		DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Asset Artist");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
		String remote = "http://localhost:18534/files/remote.wav";
		ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, null), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Remote Album");

		new AssetInfoTask(this::note).execute(asset);
		new MetadataFetchTask(this::note).execute(remote);
		// A file without tags gives no info.
		new MetadataFetchTask(this::note).execute("http://localhost:18534/files/untagged.wav");
		// The checks below read results by position, so they rely on the results arriving in the
		// order the tasks were started.
		assertTrue(AppHost.idleUntil(() -> received.size() == 3, 20000));

		PlaylistInfo fromAsset = (PlaylistInfo) received.get(0);
		assertEquals("Asset Artist", fromAsset.artist);
		// Tags that were not added come back as null fields.
		assertNull(fromAsset.album);
		assertEquals("2019", fromAsset.year);
		assertEquals("Remote Album", ((PlaylistInfo) received.get(1)).album);
		assertNull(received.get(2));
	}
}
