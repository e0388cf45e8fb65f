/*
 * Shows looked-up details for an audio item on the Radio193372 activity. It removes dialog 3,
 * fills artist, album and year from the TrackInfo (or blanks them when it is null), refreshes the
 * views and controls, then shows dialog 2.
 */
package com.mivorio.dev270583.app691654;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	
	final Radio193372 radio;
	final AudioItem item;

	ShowTrackInfoCallback(Radio193372 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.hideRefreshItem();
		radio.trackTitle = item.title;

		if (trackInfo != null) {
			radio.trackArtist = trackInfo.artist;
			radio.trackAlbum = trackInfo.album;
			radio.trackYear = trackInfo.year;
		} else {
			radio.trackArtist = "";
			radio.trackAlbum = "";
			radio.trackYear = "";
		}

		radio.trackShoutcast = "";
		radio.trackDescription = item.description;

		radio.refreshTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.refreshTrackControls();
		radio.showDialog(2);
	}

}
