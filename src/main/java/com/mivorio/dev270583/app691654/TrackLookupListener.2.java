package com.mivorio.dev270583.app691654;

/* package */final class TrackLookupListener implements Lookup.Listener {

	final Radio193368	owner;
	final AudioItem	item;

	TrackLookupListener(Radio193368 context, AudioItem track) {
		owner = context;
		item = track;
	}

	@Override
	public final void onResult(LookupResult result) {
		owner.handleLookupResult(item, result);
	}

	@Override
	public final void onError(String message, int recoverableError) {
		switch (recoverableError) {
		// Only error codes -3 and -1 keep the message in lastBadHtml; all other codes are ignored.
		case -3:
		case -1:
			owner.lastBadHtml = message;
		}
	}

}
