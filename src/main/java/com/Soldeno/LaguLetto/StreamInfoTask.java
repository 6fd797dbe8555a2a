package com.Soldeno.LaguLetto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a live stream's server, the Shoutcast <code>/7.html</code> next to the
 * stream's URL, into a PlaylistResult. Its body holds
 * <code>current,status,peak,max,unique,bitrate,title</code>; the title may itself hold commas.
 * A page that cannot be read goes to onStatusChanged first, and the listener then gets
 * PlaylistResult.empty(), as it does when the server cannot be reached.
 */
public class StreamInfoTask extends TrackInfoTask<String, PlaylistResult> {

	/**
	 * Receives the outcome on the main thread.
	 */
	public interface PlaylistListener {
		void onResult(PlaylistResult result);

		/**
		 * A page that could not be read, with the reason: NO_STATUS or BAD_STATUS.
		 */
		void onStatusChanged(String html, int reason);
	}

	/**
	 * The page has no body with a comma-separated status line.
	 */
	static final int NO_STATUS = -1;

	/**
	 * The status line does not hold six numbers and a title.
	 */
	static final int BAD_STATUS = -3;

	private final PlaylistListener listener;
	private String badPage;
	private int reason;

	public StreamInfoTask(PlaylistListener listener) {
		this.listener = listener;
	}

	@Override
	protected PlaylistResult doInBackground(String... urls) {
		String page;
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
			// A Shoutcast server sends the status page only to a browser; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int count; (count = in.read(buffer)) != -1; ) {
					bytes.write(buffer, 0, count);
				}
				page = bytes.toString("UTF-8");
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return PlaylistResult.empty();
		}
		int start = page.indexOf("<body>");
		int end = page.indexOf("</body>");
		if (start < 0 || end < start) {
			return unreadable(page, NO_STATUS);
		}
		String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
		if (values.length < 7) {
			return unreadable(page, BAD_STATUS);
		}
		PlaylistResult result = new PlaylistResult();
		try {
			result.currentListeners = Integer.parseInt(values[0].trim());
			result.online = Integer.parseInt(values[1].trim());
			result.peakListeners = Integer.parseInt(values[2].trim());
			result.maxListeners = Integer.parseInt(values[3].trim());
			result.uniqueListeners = Integer.parseInt(values[4].trim());
			result.bitrate = Integer.parseInt(values[5].trim());
		} catch (NumberFormatException e) {
			return unreadable(page, BAD_STATUS);
		}
		result.streamTitle = values[6];
		return result;
	}

	private PlaylistResult unreadable(String page, int why) {
		badPage = page;
		reason = why;
		return PlaylistResult.empty();
	}

	@Override
	protected void onPostExecute(PlaylistResult result) {
		if (badPage != null) {
			listener.onStatusChanged(badPage, reason);
		}
		listener.onResult(result);
	}
}
