/*
 * Runnable that opens dialog 2 for one item when there is no lookup result. It closes dialog 3,
 * stops the refresh spinner, takes title and description from the item and blanks the other
 * fields. It resets the scroll to 0 and sets showingTrackInfo before showDialog(2).
 */
package com.mivorio.dev270583.app691654;

final class Radio193365ShowTrackInfoRunnable implements Runnable {
    final Radio193365 radio;
    final AudioItem item;

    Radio193365ShowTrackInfoRunnable(Radio193365 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.stopRefreshSpinner();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
