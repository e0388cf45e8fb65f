package com.mivorio.dev270583.app691654;

/**
 * Fills the track info fields and shows the info dialog. A null info leaves artist, album and year
 * empty rather than null.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback {

	TrackInfoLoadedCallback(Radio193366 app, AudioItem item) {
		this.radio = app;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo info) {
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
		Radio193366.updateTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio193366.refreshTrackInfoState(radio);
		radio.showDialog(2);
	}

	private final Radio193366 radio;
	private final AudioItem item;
}
