package com.Soldeno.LaguLetto;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote audio file from its URL and hands them to its InfoCallback.
 */
public class MetadataFetchTask extends TrackInfoTask<String, PlaylistInfo> {

	private final InfoCallback callback;

	public MetadataFetchTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected PlaylistInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The form with headers is the one that opens a network URL; the other takes a path.
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// The retriever could not reach or read the file.
			return null;
		} finally {
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(PlaylistInfo info) {
		callback.onInfoLoaded(info);
	}
}
