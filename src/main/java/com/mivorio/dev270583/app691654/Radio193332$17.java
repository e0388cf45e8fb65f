package com.mivorio.dev270583.app691654;

/**
 * Opens dialog 2 with only the item's title and description, clearing all other track fields.
 */
final class Radio193332$17
implements Runnable
{
    final Radio193332 radio;
    final AudioItem item;

    Radio193332$17(Radio193332 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio193332.resetTrackInfoState(radio);
        Radio193332.prepareTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoDescription = item.description;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        Radio193332.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
