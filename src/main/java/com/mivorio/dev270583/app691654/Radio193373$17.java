/*
 * Shows dialog 2 for one AudioItem using only its title and description, after removing dialog 3
 * and blanking artist, album, year and the Shoutcast field.
 */
package com.mivorio.dev270583.app691654;

final class Radio193373$17 implements Runnable {

    final Radio193373 radio;
    final AudioItem item;

    public void run() {

        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        // Unlike Radio193373$16, this calls prepareTrackInfoDialog before the fields are assigned.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.removeTrackInfoDialog();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
        return;
    }

    Radio193373$17(Radio193373 p1, AudioItem p2) {
        super();
        this.radio = p1;
        this.item = p2;

    }
}
