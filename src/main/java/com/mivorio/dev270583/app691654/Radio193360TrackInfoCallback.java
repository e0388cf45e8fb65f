/*
 * Listener for a remote tag lookup on one item that builds the radio's track-info dialog from the
 * result. onLoad closes dialog 3 and stops the refresh animation. It then copies the item's title
 * and description and the result's artist, album and year into the radio's fields, resets the
 * scroll and sets showingTrackInfo. showDialog(2) is called only after all of that.
 */
package com.mivorio.dev270583.app691654;

/**
 * On track-info lookup, replaces the pending dialog 3 with dialog 2 showing the result.
 */
final class Radio193360TrackInfoCallback
implements RemoteTrackInfoTask.OnLoadListener
{
    final Radio193360 radio;
    final AudioItem item;

    Radio193360TrackInfoCallback(Radio193360 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoad(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        radio.stopRefreshAnimation();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year left empty and only
        // the item's own title and description filled in.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        }
        else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Blanked on every call, because a tag lookup yields no server status to show.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
