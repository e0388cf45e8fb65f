package com.mivorio.dev270583.app691654;

/**
 * Fills the track-info fields from the result and shows dialog 2 after dismissing dialog 3.
 */
final class Radio193374$16 implements TrackInfoCallback {
   final Radio193374 radio;
    final AudioItem track;


   Radio193374$16(Radio193374 radio, AudioItem track) {
      this.radio = radio;
      this.track = track;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      this.radio.removeDialog(3);
      Radio193374.hideLoadingState(this.radio);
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
      Radio193374.refreshTrackInfoViews(this.radio);
      this.radio.showingTrackInfo = true;
      Radio193374.showTrackInfoState(this.radio);
      this.radio.showDialog(2);
   }
}
