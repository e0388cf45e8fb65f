package com.mivorio.dev270583.app691654;

final class Radio193364TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio193364 owner;
  final AudioItem audioItem;
  
  Radio193364TrackInfoCallback(Radio193364 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown, so the two dialogs are never on screen
    // together.
    this.owner.removeDialog(3);
    Radio193364.access$5000(this.owner);
    this.owner.infoTitle = this.audioItem.title;
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoYear = trackInfo.year;
    }
    else
    {
      // Without track info the fields are set to empty strings, not left null, so no earlier
      // item's details remain.
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoYear = "";
    }
    this.owner.infoComment = "";
    this.owner.infoUrl = this.audioItem.url;
    Radio193364.access$4800(this.owner);
    // Set before showDialog so the dialog sees pending info when it is built.
    this.owner.trackInfoPending = true;
    Radio193364.access$5200(this.owner);
    this.owner.showDialog(2);
  }
}
