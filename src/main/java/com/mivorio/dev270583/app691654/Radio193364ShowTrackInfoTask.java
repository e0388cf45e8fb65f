/*
 * A Runnable that shows the track-info dialog for an audio item using only the item's own title
 * and description. It blanks the artist, album, year and shoutcast fields.
 */
package com.mivorio.dev270583.app691654;

final class Radio193364ShowTrackInfoTask implements Runnable {
    final Radio193364 owner;
    final AudioItem audioItem;

    Radio193364ShowTrackInfoTask(Radio193364 owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.hideRefreshItem();
        this.owner.trackInfoTitle = this.audioItem.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.audioItem.description;
        // Every field is set before showDialog, so the dialog is filled from this item's values
        // and not from a previous item.
        this.owner.trackInfoScrollY = 0;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
