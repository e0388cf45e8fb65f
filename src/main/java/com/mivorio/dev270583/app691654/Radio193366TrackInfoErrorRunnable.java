/*
 * Failure path for the tag lookup: unlike the loaded callback, it leaves the refresh spinner and
 * every track-info field as they are.
 */
package com.mivorio.dev270583.app691654;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast in place of the track info.
 */
final class Radio193366TrackInfoErrorRunnable implements Runnable {

	Radio193366TrackInfoErrorRunnable(Radio193366 app) {
		this.radio = app;
	}

	@Override
	public final void run() {
        radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Radio193366 radio;
}
