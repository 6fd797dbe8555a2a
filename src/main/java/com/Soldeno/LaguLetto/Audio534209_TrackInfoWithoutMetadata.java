/*
 * Shows dialog 2 for an item with no tags: only the title and description come from the item, and
 * the other fields are blanked.
 */
package com.Soldeno.LaguLetto;

final class Audio534209_TrackInfoWithoutMetadata implements Runnable
{
	final Audio534209 owner;
	final AudioItem item;
	
	Audio534209_TrackInfoWithoutMetadata(final Audio534209 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTitleBlink();
		// The playlist is refreshed before the fields are set, unlike in
		// Audio534209_TrackInfoCallback.
		owner.refreshPlaylistView();
		
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		owner.updateTrackInfoViews();
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
