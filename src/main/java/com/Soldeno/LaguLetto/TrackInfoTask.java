package com.Soldeno.LaguLetto;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background look-up of a track's information. A screen keeps the one it runs so that it can
 * cancel it; every subclass hands its result over on the main thread, in onPostExecute.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

	/**
	 * Reads artist, album and year from a retriever whose data source is set. Null when the
	 * audio has none of the three.
	 */
	static PlaylistInfo readTags(MediaMetadataRetriever retriever) {
		PlaylistInfo info = new PlaylistInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		if (info.artist == null && info.album == null && info.year == null) {
			return null;
		}
		return info;
	}

	static void release(MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
