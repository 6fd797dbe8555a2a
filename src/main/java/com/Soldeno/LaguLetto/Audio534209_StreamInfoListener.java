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
	public final void onStatusChanged(String html, int reason)
	{
		// The page is kept only when reason is BAD_STATUS or NO_STATUS; any other value leaves
		// the previous page.
		if (reason == StreamInfoTask.BAD_STATUS || reason == StreamInfoTask.NO_STATUS)
		{
			owner.lastBadHtml = html;
		}
	}
}
