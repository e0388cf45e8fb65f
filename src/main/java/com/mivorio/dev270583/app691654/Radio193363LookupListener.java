/*
 * Handles a StreamMetadataTask result. A successful lookup hands the item and result to
 * owner.setTrackInfo. On error, only statuses -3 and -1 record the message text in
 * owner.lastBadHtml, and the others are ignored.
 */
package com.mivorio.dev270583.app691654;

final class Radio193363LookupListener implements StreamMetadataTask.OnLoadListener {
    final Radio193363 owner;
    final AudioItem item;

    Radio193363LookupListener(Radio193363 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoad(ShoutcastInfo result) {
        owner.setTrackInfo(item, result);
    }

    public final void onError(String exception, int lookupStatus) {
        switch (lookupStatus) {
            case -3:
            case -1:
                owner.lastBadHtml = exception;
                break;
            default:
                break;
        }
    }
}
