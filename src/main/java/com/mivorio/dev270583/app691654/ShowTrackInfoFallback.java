/*
 * Shows an item's details on the activity using only its title and description, with artist,
 * album, year and shoutcast left blank. It follows the same dialog and refresh order as
 * ShowTrackInfoCallback.
 */
package com.mivorio.dev270583.app691654;

final class ShowTrackInfoFallback implements Runnable {
	
	final Radio193372 radio;
	final AudioItem item;

	ShowTrackInfoFallback(Radio193372 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.hideRefreshItem();
		radio.trackTitle = item.title;
		radio.trackArtist = "";
		radio.trackAlbum = "";
		radio.trackYear = "";
		radio.trackShoutcast = "";
		radio.trackDescription = item.description;
		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackControls();
		radio.showDialog(2);
	}

}
