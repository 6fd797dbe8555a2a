package com.Soldeno.LaguLetto;

/**
 * Receives, on the main thread, the tags an AssetInfoTask or a MetadataFetchTask read; null when
 * none could be read.
 */
public interface InfoCallback {
	void onInfoLoaded(PlaylistInfo info);
}
