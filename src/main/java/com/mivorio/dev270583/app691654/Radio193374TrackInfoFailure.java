/*
 * Runnable for a failed tag lookup: the refresh item is not hidden and the track-info fields keep
 * their earlier values, since run only closes dialog 3 and shows the toast.
 */
package com.mivorio.dev270583.app691654;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast saying that track info could not be found.
 */
final class Radio193374TrackInfoFailure implements Runnable {
    final Radio193374 radio;

    Radio193374TrackInfoFailure(Radio193374 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        // The duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
