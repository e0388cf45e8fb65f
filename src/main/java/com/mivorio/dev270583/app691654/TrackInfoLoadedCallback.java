/*
 * Handles a RemoteTrackInfoTask result for a Radio193362: it removes dialog 3, hides the refresh
 * action, stores the item's title and description with the looked-up artist, album and year, and
 * opens dialog 2.
 */
package com.mivorio.dev270583.app691654;

final class TrackInfoLoadedCallback implements RemoteTrackInfoTask.OnLoadListener {

    final Radio193362 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio193362 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoad(TrackInfo info)
    {
        radio.removeDialog(3);
        radio.hideRefreshAction();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty strings so values from a previous track
        // do not remain.
        if(info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
