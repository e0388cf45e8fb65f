/*
 * Failure path for the lookup: unlike the show runnable, run neither hides the refresh action nor
 * changes any track-info field.
 */
package com.mivorio.dev270583.app691654;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast saying that track info could not be fetched.
 */
final class Radio193375TrackInfoErrorRunnable implements Runnable {
  final Radio193375 radio;

  Radio193375TrackInfoErrorRunnable(Radio193375 r) {
    radio = r;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
