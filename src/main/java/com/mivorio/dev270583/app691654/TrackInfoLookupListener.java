/*
 * Passes stream metadata lookup results to radio: a result is shown as track info for item, and a
 * failed lookup keeps its response in radio.lastBadHtml.
 */
package com.mivorio.dev270583.app691654;

final class TrackInfoLookupListener implements StreamMetadataTask.OnLoadListener {
    final Radio193365 radio;
    final AudioItem item;

    TrackInfoLookupListener(Radio193365 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoad(ShoutcastInfo result) {
        radio.showTrackInfo(item, result);
    }

    public final void onLookupFailed(String response, int code) {
        // Only codes -1 and -3 store the response; every other code returns and leaves lastBadHtml
        // unchanged.
        switch (code) {
            default:
                return;
            case -3:
            case -1:
                break;
        }
        radio.lastBadHtml = response;
    }
}
