package com.Soldeno.LaguLetto;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of an asset file, opened by the screen, and hands them to its InfoCallback.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, PlaylistInfo> {

	private final InfoCallback callback;

	public AssetInfoTask(InfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected PlaylistInfo doInBackground(AssetFileDescriptor... files) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
			return readTags(retriever);
		} catch (RuntimeException e) {
			// The retriever could not read the file.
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
