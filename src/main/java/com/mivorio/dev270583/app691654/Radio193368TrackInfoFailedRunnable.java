/*
 * Runnable for a failed lookup: it closes dialog 3 and shows a long toast, without touching the
 * refresh action or any track-info field.
 */
package com.mivorio.dev270583.app691654;

import android.widget.Toast;

/* package */final class Radio193368TrackInfoFailedRunnable implements Runnable {
	final Radio193368	owner;

	Radio193368TrackInfoFailedRunnable(Radio193368 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
