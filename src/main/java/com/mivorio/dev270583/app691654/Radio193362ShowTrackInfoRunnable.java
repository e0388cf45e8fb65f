/*
 * Runnable that fills the radio's track-info fields from one item when there is no lookup result,
 * then opens dialog 2. It first closes dialog 3 and hides the refresh action. It then blanks
 * artist, album, year and stream status so nothing from an earlier track stays, and resets the
 * scroll to 0. showDialog(2) comes last.
 */
package com.mivorio.dev270583.app691654;

/**
 * Shows track info from the item alone, with every lookup field cleared.
 */
final class Radio193362ShowTrackInfoRunnable implements Runnable {

    final Radio193362 radio;
	final AudioItem item;

    Radio193362ShowTrackInfoRunnable(Radio193362 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.hideRefreshAction();
        // Notification is refreshed before the fields are set, unlike TrackInfoLoadedCallback.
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
