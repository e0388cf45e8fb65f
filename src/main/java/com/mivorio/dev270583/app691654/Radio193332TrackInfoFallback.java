/*
 * Runnable that shows one item with no lookup result, in the same order as the callback's onLoad.
 * It closes dialog 3, hides the refresh progress, fills the fields from the item, resets the
 * scroll to 0 and sets showingTrackInfo. It opens dialog 2 last.
 */
package com.mivorio.dev270583.app691654;

/**
 * Opens dialog 2 with only the item's title and description, clearing all other track fields.
 */
final class Radio193332TrackInfoFallback
implements Runnable
{
    final Radio193332 radio;
    final AudioItem item;

    Radio193332TrackInfoFallback(Radio193332 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.hideRefreshProgress();
        radio.trackInfoTitle = item.title;
        radio.trackInfoDescription = item.description;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoScrollY = 0;
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
