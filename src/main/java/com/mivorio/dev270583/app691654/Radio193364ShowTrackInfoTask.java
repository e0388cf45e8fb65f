package com.mivorio.dev270583.app691654;

/**
 * Shows the info dialog with only the item title and URL, so details from an earlier track are
 * cleared.
 */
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
        Radio193364.access$5000(this.owner);
        // Runs before the info fields are filled, unlike the callback path, which runs it
        // afterwards.
        Radio193364.access$5200(this.owner);
        this.owner.infoTitle = this.audioItem.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoComment = "";
        this.owner.infoUrl = this.audioItem.url;
        Radio193364.access$4800(this.owner);
        this.owner.trackInfoPending = true;
        this.owner.showDialog(2);
    }
}
