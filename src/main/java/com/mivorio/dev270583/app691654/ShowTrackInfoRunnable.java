package com.mivorio.dev270583.app691654;

/**
 * Shows track info from the item alone, with every lookup field cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {

    final Radio193362 radio;
	final AudioItem item;

    ShowTrackInfoRunnable(Radio193362 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.makeTrackInfoMetaData();
        // Notification is refreshed before the fields are set, unlike TrackInfoLoadedCallback.
        radio.makeNotificationBar();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.makeTrackInfoString();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
