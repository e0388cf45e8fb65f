/*
 * Listener for the stream-status task on one track. onLoad passes the radio, the track and the
 * result to the static Radio193374.deliverTrackInfo rather than to an instance method; the result
 * is null when the status could not be read.
 */
package com.mivorio.dev270583.app691654;

/**
 * Lookup callback for a track: a result is shown as track info, and for codes -3 and -1 the
 * returned HTML is kept in lastBadHtml.
 */
final class Radio193374LookupListener implements StreamMetadataTask.OnLoadListener {
   final Radio193374 radio;
    final AudioItem track;


   Radio193374LookupListener(Radio193374 radio, AudioItem track) {
      this.radio = radio;
      this.track = track;
   }

   @Override
   public final void onLoad(ShoutcastInfo result) {
      Radio193374.deliverTrackInfo(this.radio, this.track, result);
   }

   public final void onLookupError(String html, int code) {
      switch(code) {
      case -3:
      // Falls through into an empty default, so other codes are ignored.
      case -1:
         this.radio.lastBadHtml = html;
      default:
      }
   }
}
