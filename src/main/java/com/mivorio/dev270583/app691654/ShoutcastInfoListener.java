/*
 * Passes a stream metadata result to the activity: a loaded ShoutcastInfo is shown for the given
 * audio item, and for error codes -3 and -1 the returned page is stored in lastBadHtml.
 */
package com.mivorio.dev270583.app691654;

final class ShoutcastInfoListener implements StreamMetadataTask.OnLoadListener {
	
	private final AudioItem item;
	private final Radio193367 outer;

	/*package*/ ShoutcastInfoListener(Radio193367 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onLoad(ShoutcastInfo info) {
		outer.showTrackInfo(item, info);
	}
	
	public final void onError(String html, int errorCode) {
		// keep the returned page for these error codes
		switch (errorCode) {
			case -3:
			case -1:
				outer.lastBadHtml = html;
				break;
			default:
				break;
		}
	}
}
