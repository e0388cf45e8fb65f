/*
 * Removes dialog 3 on the given Radio193373 and shows a long toast saying that track info could
 * not be obtained.
 */
package com.mivorio.dev270583.app691654;

import android.widget.Toast;

final class Radio193373$18 implements Runnable {

    final Radio193373 radio;

    public void run() {

        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }

    Radio193373$18(Radio193373 p1) {
        super();
        this.radio = p1;
    }


}
