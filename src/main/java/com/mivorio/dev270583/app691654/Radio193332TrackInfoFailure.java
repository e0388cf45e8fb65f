/*
 * Runnable for the failed-lookup path: run neither hides the refresh progress nor touches any
 * track-info field. Only dialog 3 goes away and a long toast appears.
 */
package com.mivorio.dev270583.app691654;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user the track info could not be fetched.
 */
final class Radio193332TrackInfoFailure
implements Runnable
{
    final Radio193332 radio;

    Radio193332TrackInfoFailure(Radio193332 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
