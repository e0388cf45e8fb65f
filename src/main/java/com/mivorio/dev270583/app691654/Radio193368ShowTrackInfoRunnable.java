/*
 * Runnable that opens dialog 2 for one item with no lookup result. After closing dialog 3 and
 * hiding the refresh action, it sets owner's m-prefixed fields from the item, blanks the lookup
 * fields and resets the scroll to 0.
 */
package com.mivorio.dev270583.app691654;

/* package */final class Radio193368ShowTrackInfoRunnable implements Runnable {
	final Radio193368	owner;
	final AudioItem	item;

	Radio193368ShowTrackInfoRunnable(Radio193368 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.hideRefreshAction();
		owner.mTrackInfoTitle = item.title;
		owner.mTrackInfoArtist = "";
		owner.mTrackInfoAlbum = "";
		owner.mTrackInfoYear = "";
		owner.mTrackInfoShoutcast = "";
		owner.mTrackInfoDescription = item.description;
		owner.mTrackInfoScrollY = 0;
		owner.mShowingTrackInfo = true;
		owner.showDialog(2);
	}

}
