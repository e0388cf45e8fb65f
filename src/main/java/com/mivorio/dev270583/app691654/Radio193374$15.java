package com.mivorio.dev270583.app691654;

/**
 * Lookup callback for a track: a result is shown as track info, and for codes -3 and -1 the
 * returned HTML is kept in lastBadHtml.
 */
final class Radio193374$15 implements Lookup.Listener {
   final Radio193374 radio;
    final AudioItem track;


   Radio193374$15(Radio193374 radio, AudioItem track) {
      this.radio = radio;
      this.track = track;
   }

   @Override
   public final void onLookupResult(LookupResult result) {
      Radio193374.showTrackInfo(this.radio, this.track, result);
   }

   @Override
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
