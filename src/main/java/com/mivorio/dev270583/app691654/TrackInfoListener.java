/*
 * Receives a remote track-info result and fills the activity's track-info fields from the audio
 * item and the result, then removes dialog 3 and shows dialog 2. A null result blanks artist,
 * album and year, while the Shoutcast text is always cleared and scrolling reset to the top.
 */
package com.mivorio.dev270583.app691654;

final class TrackInfoListener implements RemoteTrackInfoTask.OnLoadListener {

	private final AudioItem item;
	private final Radio193367 outer;

	/*package*/ TrackInfoListener(Radio193367 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoad(TrackInfo info) {
		outer.removeDialog(3);
		outer.stopRefreshAnimation();
		outer.trackInfoTitle = item.title;
		if (info != null) {
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(2);	
	}
}
