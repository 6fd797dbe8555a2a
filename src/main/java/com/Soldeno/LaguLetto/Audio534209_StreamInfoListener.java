package com.Soldeno.LaguLetto;

final class Audio534209_StreamInfoListener implements StreamInfoTask.PlaylistListener
{
	final Audio534209 owner;
	final AudioItem item;
	
	Audio534209_StreamInfoListener(final Audio534209 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onResult(PlaylistResult pr)
	{
		this.owner.showTrackInfo(this.item, pr);
	}
	
	@Override
	public final void onStatusChanged(String htmlpage, int whatsnext)
	{
		// The page is kept only when whatsnext is -3 or -1; any other value leaves the previous
		// page.
		if (whatsnext == -3 || whatsnext == -1)
		{
			owner.lastBadHtml = htmlpage;
		}
	}
}
