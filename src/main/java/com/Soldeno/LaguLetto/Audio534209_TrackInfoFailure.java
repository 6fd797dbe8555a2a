/*
 * Closes dialog 3 on Audio534209 and shows a long failure toast; no track fields or blink state
 * change.
 */
package com.Soldeno.LaguLetto;

import android.widget.Toast;

final class Audio534209_TrackInfoFailure implements Runnable
{
	final Audio534209 owner;
	
	Audio534209_TrackInfoFailure(final Audio534209 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
