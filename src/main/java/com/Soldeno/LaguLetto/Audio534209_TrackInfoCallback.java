/*
 * Fills the owner's track fields when track info arrives: the title and description come from the
 * item, and artist, album and year come from the info, or are empty strings when it is null. It
 * then clears the shoutcast field, refreshes the owner's views, and swaps dialog 3 for dialog 2.
 */
package com.Soldeno.LaguLetto;

final class Audio534209_TrackInfoCallback implements InfoCallback
{
	final Audio534209 owner;
	final AudioItem item;
	
	Audio534209_TrackInfoCallback(final Audio534209 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(PlaylistInfo info)
	{
		owner.removeDialog(3);
		owner.resetTitleBlink();
		
		owner.trackTitle = item.title;
		if (info != null)
		{
			owner.trackArtist = info.artist;
			owner.trackAlbum = info.album;
			owner.trackYear = info.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.refreshPlaylistView();
		owner.showDialog(2);
	}
}
