/*
 * Runnable for a failed track-info lookup: it leaves the refresh animation and every track-info
 * field of outer unchanged, and only closes dialog 3 and shows the toast.
 */
package com.mivorio.dev270583.app691654;

import android.widget.Toast;

final class Radio193367TrackInfoErrorRunnable implements Runnable {
	private final Radio193367 outer;

	/*package*/ Radio193367TrackInfoErrorRunnable(Radio193367 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed before the failure toast is shown.
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
