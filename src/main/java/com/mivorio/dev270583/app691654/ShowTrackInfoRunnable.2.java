package com.mivorio.dev270583.app691654;

final class ShowTrackInfoRunnable implements Runnable {
    final Radio193365 radio;
    final AudioItem item;

    ShowTrackInfoRunnable(Radio193365 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio193365.access$5000(radio);
        Radio193365.access$5200(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio193365.access$4800(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
