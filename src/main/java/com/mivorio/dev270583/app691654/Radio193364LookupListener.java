/*
 * Receives the result of a stream metadata lookup for one audio item and passes it to the owner,
 * either as track info or as a stored error message.
 */
package com.mivorio.dev270583.app691654;

final class Radio193364LookupListener implements StreamMetadataTask.OnLoadListener {
    final Radio193364 owner;
    final AudioItem audioItem;


Radio193364LookupListener(Radio193364 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public final void onLoad(ShoutcastInfo shoutCastInfo)
  {
    this.owner.showTrackInfo(this.audioItem, shoutCastInfo);
  }

  public final void onLookupError(String message, int code)
  {
    // Only codes -1 and -3 fall through to store the message in owner.lastBadHtml. Every other
    // code is ignored.
    switch (code)
    {
    default:
      return;
    case -1:
    case -3:
    }
    this.owner.lastBadHtml = message;
  }
}
