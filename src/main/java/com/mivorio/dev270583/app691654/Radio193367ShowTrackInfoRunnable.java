/*
 * Runnable that closes dialog 3, stops the refresh animation and fills outer's track-info fields
 * from the item alone. It blanks artist, album, year and stream status and resets the scroll, then
 * calls showDialog(2).
 */
package com.mivorio.dev270583.app691654;

final class Radio193367ShowTrackInfoRunnable implements Runnable {

	private final AudioItem item;
	private final Radio193367 outer;

	/*package*/ Radio193367ShowTrackInfoRunnable(Radio193367 listenerOuter, AudioItem item) {
		this.outer = listenerOuter;
		this.item = item;
	}

	@Override
	public final void run() {
		// no track info available: show the dialog with the item's own data
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);	
	}
}
