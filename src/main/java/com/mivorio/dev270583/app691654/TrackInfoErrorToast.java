/*
 * Removes dialog 3 from the activity and shows a long toast saying the track information could not
 * be fetched.
 */
package com.mivorio.dev270583.app691654;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
	
	final Radio193372 radio;

	TrackInfoErrorToast(Radio193372 _radio) {
		radio = _radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(
				radio, 
				R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG
				).show();
	}

}
