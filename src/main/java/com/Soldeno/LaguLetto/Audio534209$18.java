package com.Soldeno.LaguLetto;

final class Audio534209$18 implements Runnable
{
	final Audio534209 owner;
	final AudioItem item;
	
	Audio534209$18(final Audio534209 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio534209.access$5300(owner);
		Audio534209.access$5500(owner);
		
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		
		Audio534209.access$5100(owner);
		
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
