package com.Soldeno.LaguLetto;

final class Audio534209$17 implements InfoCallback
{
	final Audio534209 owner;
	final AudioItem item;
	
	Audio534209$17(final Audio534209 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onInfoReceived(PlaylistInfo pi2)
	{
		owner.removeDialog(3);
		Audio534209.access$5300(owner);
		
		owner.trackTitle = item.title;
		// Without info, artist, album and year are cleared to empty strings, so nothing from the
		// previous track remains.
		if (pi2 != null)
		{
			owner.trackArtist = pi2.artist;
			owner.trackAlbum = pi2.album;
			owner.trackYear = pi2.year;
		}
		else
		{
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		Audio534209.access$5100(owner);
		
		owner.showingTrackInfo = true;
		Audio534209.access$5500(owner);
		owner.showDialog(2);
	}
}
