package com.mivorio.dev270583.app691654;

/**
 * A callback for a remote track-info lookup that fills the owner's track-info fields and then
 * shows dialog 2 in place of dialog 3. The title and description always come from the audio item,
 * while artist, album and year come from the lookup.
 */
final class Radio193364TrackInfoCallback
  implements RemoteTrackInfoTask.OnLoadListener
{
  final Radio193364 owner;
  final AudioItem audioItem;
  
  Radio193364TrackInfoCallback(Radio193364 owner, AudioItem audioItem)
  {
    this.owner = owner;
    this.audioItem = audioItem;
  }
  
  @Override
  public final void onLoad(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    this.owner.hideRefreshItem();
    this.owner.trackInfoTitle = this.audioItem.title;
    // A null result still opens the dialog, with artist, album and year blank.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.audioItem.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
