/*
 * Passes the result of a stream metadata request for one AudioItem back to a Radio193373. Loaded
 * info goes to showTrackInfo.
 */
package com.mivorio.dev270583.app691654;

final class Radio193373$15 implements StreamMetadataTask.LoadListener {

    final Radio193373 radio;
    final AudioItem item;

    Radio193373$15(Radio193373 p1, AudioItem p2) {
        super();
        this.radio = p1;
        this.item = p2;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {

        this.radio.showTrackInfo(this.item, info);
        return;
    }

    @Override
    public final void onLoadError(String str, int code) {

        switch (code) {
            // Code -3 falls through to -1, so both codes store the string in lastBadHtml. Any
            // other code is ignored.
            case -3:

            case -1:

                this.radio.lastBadHtml = str;
                break;
        }
        return;
    }

}
