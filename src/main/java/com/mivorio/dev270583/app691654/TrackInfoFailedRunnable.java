/*
 * Removes dialog 3 from a Radio193362 and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev270583.app691654;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {

    final Radio193362 radio;

    TrackInfoFailedRunnable(Radio193362 radio)
    {
        this.radio = radio;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
