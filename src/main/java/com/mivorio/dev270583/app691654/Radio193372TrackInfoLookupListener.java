package com.mivorio.dev270583.app691654;

import com.mivorio.dev270583.app691654.StreamMetadataTask.LoadListener;

/**
 * Handles the result from the lookup of track information.
 */
final class Radio193372TrackInfoLookupListener implements LoadListener {
	
	final Radio193372 radio;
	final AudioItem item;

	Radio193372TrackInfoLookupListener(Radio193372 _radio, AudioItem _item) {
		radio = _radio;
		item = _item;
	}

	/**
	 * Passes the track information found on to the activity.
	 */
	@Override
	public final void onLoaded(ShoutcastInfo shoutcastInfo) {
		radio.showTrackInfo(item, shoutcastInfo);
	}

	/**
	 * Remembers the URL for the error codes -3 and -1; other codes are ignored.
	 * 
	 * @param remoteUrl the track information URL
	 * @param errorCode the error code
	 */
	@Override
	public final void onError(String remoteUrl, int errorCode) {
		// Only -3 and -1 store the URL in lastBadHtml; every other error code leaves the activity
		// unchanged.
		switch (errorCode) {
		case -3:
		case -1:
			radio.lastBadHtml = remoteUrl;
			break;
		default:
			break;
		}
	}

}
