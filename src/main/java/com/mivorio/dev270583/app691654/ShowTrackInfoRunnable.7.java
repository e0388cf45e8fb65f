package com.mivorio.dev270583.app691654;

/**
 * Shows only the item's own title and description, with the lookup fields cleared.
 */
final class ShowTrackInfoRunnable implements Runnable {
  final Radio193375 radio;
  final AudioItem item;

  ShowTrackInfoRunnable(Radio193375 r, AudioItem i) {
    radio = r;
    item = i;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Radio193375.resetTrackInfoState(radio);
    // This refresh runs before the fields are set, so it shows the cleared state and not the new
    // title.
    Radio193375.refreshTrackInfoView(radio);
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio193375.updateTrackLabel(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
