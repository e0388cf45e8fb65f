/*
 * Handles a RemoteTrackInfoTask result by dismissing dialog 3, stopping the progress refresh and
 * filling the owner's track-info fields before opening dialog 2 scrolled to the top.
 */
package com.mivorio.dev270583.app691654;

final class Radio193363TrackInfoCallback implements RemoteTrackInfoTask.OnLoadListener {
    final Radio193363 owner;
    final AudioItem item;

    Radio193363TrackInfoCallback(Radio193363 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoad(TrackInfo info) {
        owner.removeDialog(3);
        owner.stopRefreshProgress();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with empty artist, album and year, so only the
        // item's title and description show.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
