/*
 * When remote track info loads, removes dialog 3 and hides the refresh action on the radio. It
 * then fills the radio's track info fields from the item and the result, resets the scroll
 * position to the top, and shows dialog 2.
 */
package com.mivorio.dev270583.app691654;

final class TrackInfoReadyCallback implements RemoteTrackInfoTask.OnLoadListener {
  final Radio193375 radio;
  final AudioItem item;

  TrackInfoReadyCallback(Radio193375 r, AudioItem i) {
    radio = r;
    item = i;
  }

  @Override
  public final void onLoad(TrackInfo info) {
    radio.removeDialog(3);
    radio.hideRefreshAction();
    radio.trackInfoTitle = item.title;
    // A null result sets artist, album and year to empty strings, so no values from an earlier
    // track remain.
    if (info != null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.trackInfoScrollY = 0;
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
