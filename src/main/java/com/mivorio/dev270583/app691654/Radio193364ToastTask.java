/*
 * A Runnable that dismisses dialog 3 and shows a long toast reporting that track info could not be
 * obtained.
 */
package com.mivorio.dev270583.app691654;

import android.widget.Toast;

final class Radio193364ToastTask
        implements Runnable {
    final Radio193364 owner;

    Radio193364ToastTask(Radio193364 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
