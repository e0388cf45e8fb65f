/*
 * Listener for a remote tag lookup on one item. onLoad stops the refresh spinner and writes the
 * item's title and description and the result's tags into the radio's fields. It blanks the stream
 * status, resets the scroll to 0 and sets showingTrackInfo, all before showDialog(2).
 */
package com.mivorio.dev270583.app691654;

/**
 * Fills the track info fields and shows the info dialog. A null info leaves artist, album and year
 * empty rather than null.
 */
final class Radio193366TrackInfoLoadedCallback implements RemoteTrackInfoTask.OnLoadListener {

	Radio193366TrackInfoLoadedCallback(Radio193366 app, AudioItem item) {
		this.radio = app;
		this.item = item;
	}

	@Override
	public final void onLoad(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown.
		radio.removeDialog(3);
		radio.stopRefreshSpinner();
		radio.trackInfoTitle = item.title;
		if(info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.trackInfoScrollY = 0;
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

	private final Radio193366 radio;
	private final AudioItem item;
}
