package com.mivorio.dev270583.app691654;

/* package */final class ShowTrackInfoRunnable implements Runnable {
	final Radio193368	owner;
	final AudioItem	item;

	ShowTrackInfoRunnable(Radio193368 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.centerAndFollowTrackOnScreen();
		owner.stopped();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.loadTrackInfoImages();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
