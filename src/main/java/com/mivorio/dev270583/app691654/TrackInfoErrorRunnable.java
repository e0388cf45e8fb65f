/*
 * Removes dialog 3 from radio and shows a long toast saying the track info could not be retrieved.
 */
package com.mivorio.dev270583.app691654;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
    final Radio193365 radio;

    TrackInfoErrorRunnable(Radio193365 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
