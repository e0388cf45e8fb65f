/*
 * Listener for the stream-status task on one item. onLoad passes the item and the ShoutcastInfo to
 * the radio's showTrackInfo, and that result is null when the status could not be read. onError
 * never shows anything; it only records text on the radio.
 */
package com.mivorio.dev270583.app691654;

/**
 * Receives stream metadata for one item and shows it as track info on the radio screen.
 */
final class Radio193360LookupListener
implements StreamMetadataTask.OnLoadListener
{
    final Radio193360 radio;
    final AudioItem item;

    Radio193360LookupListener(Radio193360 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onLoad(ShoutcastInfo info)
    {
        radio.showTrackInfo(item, info);
    }

    public final void onError(String html, int errorCode)
    {
        switch (errorCode)
        {
            // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; every other code
            // is ignored.
            case -3:
            case -1:
                // A later call with a matching code overwrites the text stored by an earlier one.
                radio.lastBadHtml = html;
                break;
            default:
                break;
        }
    }
}
