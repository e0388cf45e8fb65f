/*
 * Listener for a remote tag lookup on one item. onLoad stops the refresh spinner and copies the
 * item's title and description and the result's artist, album and year into the radio's track-info
 * fields. It resets the scroll to 0 and sets showingTrackInfo, and only then opens dialog 2.
 */
package com.mivorio.dev270583.app691654;

final class Radio193365TrackInfoLoadedCallback implements RemoteTrackInfoTask.OnLoadListener {
    final Radio193365 radio;
    final AudioItem item;

    Radio193365TrackInfoLoadedCallback(Radio193365 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoad(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown with the result.
        radio.removeDialog(3);
        radio.stopRefreshSpinner();
        radio.trackInfoTitle = item.title;
        // A null result means the file could not be read or had no readable tags; the three fields
        // then become empty strings, never null.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always cleared here, because this path does not read a stream's track metadata.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
