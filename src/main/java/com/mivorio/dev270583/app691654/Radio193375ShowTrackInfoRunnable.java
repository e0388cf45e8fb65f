/*
 * Runnable that opens dialog 2 for one item without any lookup result. run closes dialog 3 and
 * hides the refresh action, then fills the radio's track-info fields from the item. It resets
 * trackInfoScrollY to 0 and sets showingTrackInfo; showDialog(2) is called only after every field
 * has its value.
 */
package com.mivorio.dev270583.app691654;

/**
 * Shows only the item's own title and description, with the lookup fields cleared.
 */
final class Radio193375ShowTrackInfoRunnable implements Runnable {
  final Radio193375 radio;
  final AudioItem item;

  Radio193375ShowTrackInfoRunnable(Radio193375 r, AudioItem i) {
    radio = r;
    item = i;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.hideRefreshAction();
    // This refresh runs before the fields are set, so it shows the cleared state and not the new
    // title.
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
