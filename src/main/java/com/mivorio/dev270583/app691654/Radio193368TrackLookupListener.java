/*
 * Listener that passes the stream-status result for one item to owner's showTrackInfo; that result
 * is null when the status could not be read. onError only records text on owner and shows nothing.
 */
package com.mivorio.dev270583.app691654;

/* package */final class Radio193368TrackLookupListener implements StreamMetadataTask.OnLoadListener {

	final Radio193368	owner;
	final AudioItem	item;

	Radio193368TrackLookupListener(Radio193368 context, AudioItem track) {
		owner = context;
		item = track;
	}

	@Override
	public final void onLoad(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}

	public final void onError(String message, int recoverableError) {
		switch (recoverableError) {
		// Only error codes -3 and -1 keep the message in lastBadHtml; all other codes are ignored.
		case -3:
		case -1:
			owner.mLastBadHtml = message;
		}
	}

}
