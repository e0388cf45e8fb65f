/*
 * Listener that hands the stream-status result for one item to the radio's showTrackInfo; that
 * result is null when the status could not be read. onLookupFailed never touches the screen and
 * only records text on the radio.
 */
package com.mivorio.dev270583.app691654;

final class Radio193362TrackLookupListener implements StreamMetadataTask.OnLoadListener {

    final Radio193362 radio;
    final AudioItem item;

    Radio193362TrackLookupListener(Radio193362 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoad(ShoutcastInfo result)
    {
        radio.showTrackInfo(item, result);
    }

    public final void onLookupFailed(String response, int code)
    {   
        // Only codes -1 and -3 keep the response text on the radio; other failure codes are
        // ignored.
        switch (code) {
        case -3: 
            // fall thru for error -1
        case -1: 
            radio.lastBadHtml = response;
            break;
        default:
            break;
        }
    }
}
