package com.mivorio.dev270583.app691654;

/* package */final class TrackInfoLoadedListener implements TrackInfoCallback {
	final Radio193368	owner;
	final AudioItem	item;

	/* package */TrackInfoLoadedListener(Radio193368 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onTrackInfo(TrackInfo info) {
		// Dialog 3 is dismissed first, then dialog 2 is shown with the gathered details.
		owner.removeDialog(3);
		owner.centerAndFollowTrackOnScreen();
		owner.trackInfoTitle = item.title;
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.loadTrackInfoImages();
		owner.showingTrackInfo = true;
		owner.stopped();
		owner.showDialog(2);
	}

}
