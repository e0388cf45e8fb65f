/*
 * Runnable that shows a track with no lookup result. run hides the refresh item, sets title and
 * description from the track and blanks artist, album, year and stream status. It then resets the
 * scroll through Radio193374.resetTrackInfoScroll, sets showingTrackInfo and calls showDialog(2)
 * last.
 */
package com.mivorio.dev270583.app691654;

/**
 * Fallback that shows track info with only the track's own title and description and every lookup
 * field blank.
 */
final class Radio193374TrackInfoFallback implements Runnable {
    final Radio193374 radio;
    final AudioItem track;

    Radio193374TrackInfoFallback(Radio193374 radio, AudioItem track) {
        this.radio = radio;
        this.track = track;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first so it is not left on screen under dialog 2.
        this.radio.removeDialog(3);
        this.radio.hideRefreshItem();
        this.radio.trackInfoTitle = this.track.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.track.description;
        Radio193374.resetTrackInfoScroll(this.radio);
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
