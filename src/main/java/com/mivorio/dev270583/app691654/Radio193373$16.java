/*
 * Handles a track info lookup for one AudioItem by removing dialog 3, filling the Radio193373
 * track info fields and then showing dialog 2.
 */
package com.mivorio.dev270583.app691654;

final class Radio193373$16 implements TrackInfoCallback {

    final Radio193373 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo info) {

        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null result blanks artist, album and year rather than keeping earlier values. Title
        // and description come from the item in both cases.
        if (info != null) {
            this.radio.trackInfoArtist = info.artist;
            this.radio.trackInfoAlbum = info.album;
            this.radio.trackInfoYear = info.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }

        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.removeTrackInfoDialog();
        // The flag is set and prepareTrackInfoDialog runs only after every field above has been
        // assigned.
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
        return;
    }

    Radio193373$16(Radio193373 p1, AudioItem p2) {
        super();
        this.radio = p1;
        this.item = p2;
    }


}
