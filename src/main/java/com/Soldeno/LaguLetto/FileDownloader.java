package com.Soldeno.LaguLetto;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH for AudioCacheService, one request after the other, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast. Each report carries
 * the request's extras, so AUDIO_CACHE_FILENAME and the autoplay extras come back with it. A CANCEL
 * is taken as it arrives, in onStartCommand, so it stops a download under way.
 */
public class FileDownloader extends IntentService {
	private static final String CANCEL = "com.Soldeno.LaguLetto.FileDownloader.action.CANCEL";
	private static final String BROADCAST = "com.Soldeno.LaguLetto.FileDownloader.broadcast.";

	/**
	 * The TIMESTAMP of the last CANCEL for each source. A request for that source made no later is
	 * cancelled.
	 */
	private final Map<String,Long> cancels = new ConcurrentHashMap<String,Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (CANCEL.equals(intent.getAction())) {
			cancels.put(intent.getStringExtra("com.Soldeno.LaguLetto.extra.FROM_URI"),
					intent.getLongExtra("com.Soldeno.LaguLetto.extra.TIMESTAMP", 0));
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void report(String result, Intent request) {
		Intent intent = new Intent(BROADCAST + result);
		intent.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private void reportProgress(Intent request, long done, long total) {
		request.putExtra("com.Soldeno.LaguLetto.extra.PROGRESS_BYTES", done);
		request.putExtra("com.Soldeno.LaguLetto.extra.TOTAL_BYTES", total);
		report("PROGRESS", request);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (CANCEL.equals(intent.getAction())) {
			// Already taken in onStartCommand
			return;
		}
		String from = intent.getStringExtra("com.Soldeno.LaguLetto.extra.FROM_URI");
		long timestamp = intent.getLongExtra("com.Soldeno.LaguLetto.extra.TIMESTAMP", 0);
		File file = new File(intent.getStringExtra("com.Soldeno.LaguLetto.extra.TO_PATH"));
		String result = "ERROR";
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(from).openConnection();
			connection.setRequestProperty("Accept", intent.getStringExtra("com.Soldeno.LaguLetto.extra.ACCEPT_HEADER"));
			InputStream in = connection.getInputStream();
			String type = connection.getContentType();
			ArrayList<String> refused = intent.getStringArrayListExtra("com.Soldeno.LaguLetto.extra.UNACCEPTABLE_MIME_TYPES");
			if (type != null && refused != null && refused.contains(type.split(";")[0].trim())) {
				throw new IOException("Unacceptable content type " + type);
			}
			long total = connection.getContentLength();
			report("DOWNLOADING", intent);
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[8192];
				long done = 0, reported = 0;
				int n;
				result = "DOWNLOADED";
				while ((n = in.read(buffer)) != -1) {
					Long cancel = cancels.get(from);
					if (cancel != null && cancel >= timestamp) {
						result = "CANCELLED";
						break;
					}
					out.write(buffer, 0, n);
					done += n;
					// At most two progress reports a second, and one at the end
					long now = System.currentTimeMillis();
					if (now - reported >= 500) {
						reportProgress(intent, done, total);
						reported = now;
					}
				}
				if (result.equals("DOWNLOADED")) {
					reportProgress(intent, done, total);
				}
			} finally {
				out.close();
			}
		} catch (IOException e) {
			result = "ERROR";
			intent.putExtra("com.Soldeno.LaguLetto.extra.ERROR_MESSAGE", e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
		if (!result.equals("DOWNLOADED")) {
			file.delete();
		}
		report(result, intent);
	}
}
