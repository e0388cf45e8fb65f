/*
 * Runs when a remote track-info lookup finishes: it fills the owner's track-info fields, removes
 * dialog 3 and shows dialog 2. With no info, artist, album and year become empty strings; title
 * and description come from the item.
 */
package com.mivorio.dev270583.app691654;

/* package */final class TrackInfoLoadedListener implements RemoteTrackInfoTask.OnLoadListener {
	final Radio193368	owner;
	final AudioItem	item;

	/* package */TrackInfoLoadedListener(Radio193368 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onLoad(TrackInfo info) {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.mTrackInfoTitle = item.title;
		if (info != null) {
			owner.mTrackInfoArtist = info.artist;
			owner.mTrackInfoAlbum = info.album;
			owner.mTrackInfoYear = info.year;
		} else {
			owner.mTrackInfoArtist = "";
			owner.mTrackInfoAlbum = "";
			owner.mTrackInfoYear = "";
		}
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		owner.mTrackInfoScrollY = 0;
		owner.mShowingTrackInfo = true;
		owner.showDialog(2);
	}

}
