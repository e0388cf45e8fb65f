package com.mivorio.dev270583.app691654;

final class TrackLookupListener implements Lookup.Listener {

    final Radio193362 radio;
    final AudioItem item;

    TrackLookupListener(Radio193362 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLookupResult(LookupResult result)
    {
        radio.handleLookupResult(item, result);
    }

    @Override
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
