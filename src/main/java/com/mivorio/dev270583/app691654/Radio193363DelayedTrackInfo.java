/*
 * Shows track info built from the item alone. It dismisses dialog 3, stops the owner's progress
 * refresh, takes title and description from the item, clears artist, album, year and shoutcast,
 * resets the scroll position and opens dialog 2.
 */
package com.mivorio.dev270583.app691654;

final class Radio193363DelayedTrackInfo implements Runnable {
    final Radio193363 owner;
    final AudioItem item;

    Radio193363DelayedTrackInfo(Radio193363 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.stopRefreshProgress();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
