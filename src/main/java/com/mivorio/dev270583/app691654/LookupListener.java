/*
 * Passes one audio item's metadata lookup result to the radio's showTrackInfo; on lookup error,
 * stores the text in lastBadHtml only for codes -1 and -3.
 */
package com.mivorio.dev270583.app691654;

final class LookupListener implements StreamMetadataTask.OnLoadListener {

	LookupListener(Radio193366 app, AudioItem item) {
		this.radio = app;
		this.item = item;
	}

	@Override
	public final void onLoad(ShoutcastInfo result) {
		radio.showTrackInfo(item, result);
	}

	public final void onLookupError(String text, int lookup) {
		switch(lookup) {
			case -3: 
			case -1: {
				radio.lastBadHtml = text;
			}
		}
	}

	private final Radio193366 radio;
	private final AudioItem item;
}
