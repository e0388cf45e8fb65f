/*
 * Handles a failed track-info lookup by dismissing dialog 3 and showing a long toast with the
 * unable_to_get_track_info message, using the owner as the context.
 */
package com.mivorio.dev270583.app691654;

import android.widget.Toast;

final class Radio193363TrackInfoFailure implements Runnable {
    final Radio193363 owner;

    Radio193363TrackInfoFailure(Radio193363 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
