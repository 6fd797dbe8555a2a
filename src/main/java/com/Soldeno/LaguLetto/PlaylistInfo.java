package com.Soldeno.LaguLetto;

/**
 * The tags read from a track's audio. A tag the file does not have is null.
 */
public class PlaylistInfo {
	public String artist, album, year;
}
