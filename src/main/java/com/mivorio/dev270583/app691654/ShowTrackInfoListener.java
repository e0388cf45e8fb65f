/*
 * Forwards a loaded stream metadata result to the radio's showTrackInfo for this item, and keeps
 * the HTML reported with status -3 or -1 in the radio's lastBadHtml.
 */
package com.mivorio.dev270583.app691654;

final class ShowTrackInfoListener implements StreamMetadataTask.OnLoadListener {
  final Radio193375 radio;
  final AudioItem item;

  ShowTrackInfoListener(Radio193375 r, AudioItem i) {
    radio = r;
    item = i;
  }

  @Override
  public final void onLoad(ShoutcastInfo result) {
    radio.showTrackInfo(item, result);
  }

  public final void onStatus(String html, int status) {
    switch (status) {
      case -3:
      case -1:
        radio.lastBadHtml = html;
        break;
      default:
        break;
    }
  }
}
