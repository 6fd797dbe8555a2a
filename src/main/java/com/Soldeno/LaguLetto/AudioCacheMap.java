package com.Soldeno.LaguLetto;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The entries of one cache file, by source URI. The files go in the audio_cache folder of
 * java.io.tmpdir, which Android sets to the app's own cache directory in every app process, so the
 * map needs no Context. The map is saved as JSON in the app's private files.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleteResult(String from, String path, boolean success);
	}

	public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	public CacheListener.StatusListener statusListener;
	public DeleteListener deleteListener;
	private final Map<String,CacheItem> items = new HashMap<String,CacheItem>();

	public AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	/**
	 * The entry for from, made when there is none. The caller holds the lock.
	 */
	private CacheItem entry(String from) {
		CacheItem item = items.get(from);
		if (item == null) {
			item = new CacheItem();
			items.put(from, item);
		}
		return item;
	}

	public synchronized boolean hasEntry(String from) {
		return items.containsKey(from);
	}

	public synchronized CacheItem getItem(String from) {
		CacheItem item = items.get(from);
		return item != null ? item : CacheItem.empty();
	}

	public synchronized CacheItem.Status getStatus(String from) {
		return getItem(from).status;
	}

	public synchronized boolean isCached(String from) {
		return getItem(from).completed;
	}

	/**
	 * Answers a source URI with its entry's file path. Any other key is taken as a stored file path
	 * and answered with itself.
	 */
	public synchronized String getFilePath(String from) {
		CacheItem item = items.get(from);
		return item != null ? item.filePath : from;
	}

	/**
	 * Tells statusListener when the status really changes.
	 */
	public void setStatus(String from, CacheItem.Status status) {
		CacheItem.Status old;
		synchronized (this) {
			CacheItem item = entry(from);
			old = item.status;
			item.status = status;
		}
		CacheListener.StatusListener listener = statusListener;
		if (status != old && listener != null) {
			listener.onStatusChanged(from, status);
		}
	}

	public synchronized void setCompleted(String from, boolean completed) {
		entry(from).completed = completed;
	}

	public synchronized void setProgress(String from, int progress) {
		entry(from).progress = progress;
	}

	/**
	 * A file the entry named before is no longer used, so it is deleted and the result told to
	 * deleteListener.
	 */
	public void setPath(final String key, String path) {
		final String old;
		synchronized (this) {
			CacheItem item = entry(key);
			old = item.filePath;
			item.filePath = path;
		}
		if (old.length() > 0 && !old.equals(path) && new File(old).exists()) {
			new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
				@Override
				public final void onResult(boolean success) {
					DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleteResult(key, old, success);
					}
				}
			}).execute(old);
		}
	}

	/**
	 * Takes in all entries of other. Where both maps have a source, the entry of other wins, as it
	 * is the map that was in use.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String,CacheItem> entries;
		synchronized (other) {
			entries = new HashMap<String,CacheItem>(other.items);
		}
		synchronized (this) {
			items.putAll(entries);
		}
	}

	public String getDirectory() {
		return System.getProperty("java.io.tmpdir") + "/audio_cache";
	}

	/**
	 * The path a download of from is written to: the hash of the URI and its last segment, for
	 * example ".../audio_cache/1a2b3c_song.mp3".
	 */
	public String getTempPath(String from) {
		return getDirectory() + "/" + Integer.toHexString(from.hashCode()) + "_" + from.substring(from.lastIndexOf('/') + 1);
	}

	/**
	 * Reads a map saved by save. FileNotFoundException when there is no such file.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		InputStream in = context.openFileInput(filename);
		try {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, n);
			}
		} finally {
			in.close();
		}
		JSONObject json = new JSONObject(bytes.toString("UTF-8"));
		AudioCacheMap map = new AudioCacheMap(null);
		for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
			String key = keys.next();
			JSONObject entry = json.getJSONObject(key);
			CacheItem item = new CacheItem();
			item.status = CacheItem.Status.valueOf(entry.getString("status"));
			item.completed = entry.getBoolean("completed");
			item.filePath = entry.getString("filePath");
			item.progress = entry.getInt("progress");
			map.items.put(key, item);
		}
		return map;
	}

	/**
	 * Writes the entries as one JSON object keyed by source URI.
	 */
	void save(Context context, String filename) throws IOException, JSONException {
		JSONObject json = new JSONObject();
		synchronized (this) {
			for (Map.Entry<String,CacheItem> entry : items.entrySet()) {
				CacheItem item = entry.getValue();
				json.put(entry.getKey(), new JSONObject()
						.put("status", item.status.name())
						.put("completed", item.completed)
						.put("filePath", item.filePath)
						.put("progress", item.progress));
			}
		}
		OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
		try {
			out.write(json.toString().getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
