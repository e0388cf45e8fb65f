/*
 * Failure counterpart of the show runnable: it does not stop the refresh animation or change any
 * track field, and only dialog 3 and the toast are involved.
 */
package com.mivorio.dev270583.app691654;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user with a long toast that track info could not be loaded.
 */
final class Radio193369TrackInfoFailedRunnable implements Runnable
{
	final Radio193369	radio;
	
	Radio193369TrackInfoFailedRunnable(Radio193369 owningRadio)
	{
		radio = owningRadio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
