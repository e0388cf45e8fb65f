package com.mivorio.dev270583.app691654;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Radio193365 radio;
    final AudioItem item;

    TrackInfoLoadedCallback(Radio193365 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown with the result.
        radio.removeDialog(3);
        Radio193365.access$5000(radio);
        radio.trackInfoTitle = item.title;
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
        Radio193365.access$4800(radio);
        radio.showingTrackInfo = true;
        Radio193365.access$5200(radio);
        radio.showDialog(2);
    }
}
