/*
 * Listener for a remote tag lookup on one track. onLoad closes dialog 3, hides the refresh item,
 * and copies the track's title and description and the result's tags into the radio's fields. It
 * sets showingTrackInfo and opens dialog 2 only after every field is written.
 */
package com.mivorio.dev270583.app691654;

/**
 * Fills the track-info fields from the result and shows dialog 2 after dismissing dialog 3.
 */
final class Radio193374TrackInfoCallback implements RemoteTrackInfoTask.OnLoadListener {
   final Radio193374 radio;
    final AudioItem track;


   Radio193374TrackInfoCallback(Radio193374 radio, AudioItem track) {
      this.radio = radio;
      this.track = track;
   }

   @Override
   public final void onLoad(TrackInfo info) {
      this.radio.removeDialog(3);
      this.radio.hideRefreshItem();
      this.radio.trackInfoTitle = this.track.title;
      // With no info, the artist, album and year are cleared so values from an earlier track are
      // not shown.
      if(info != null) {
         this.radio.trackInfoArtist = info.artist;
         this.radio.trackInfoAlbum = info.album;
         this.radio.trackInfoYear = info.year;
      } else {
         this.radio.trackInfoArtist = "";
         this.radio.trackInfoAlbum = "";
         this.radio.trackInfoYear = "";
      }

      // Always cleared because this path has no stream metadata.
      this.radio.trackInfoShoutcast = "";
      this.radio.trackInfoDescription = this.track.description;
      // The scroll is reset through a static helper on Radio193374 rather than by assigning a
      // field, as the other radios do.
      Radio193374.resetTrackInfoScroll(this.radio);
      this.radio.showingTrackInfo = true;
      this.radio.showDialog(2);
   }
}
