/*
 * Fills a Radio193366's track-info fields from the AudioItem alone, clearing artist, album, year
 * and shoutcast and resetting the scroll, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev270583.app691654;

final class ShowTrackInfoRunnable implements Runnable {

	ShowTrackInfoRunnable(Radio193366 app, AudioItem item) {
		this.radio = app;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.stopRefreshSpinner();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	private final Radio193366 radio;
	private final AudioItem item;
}
