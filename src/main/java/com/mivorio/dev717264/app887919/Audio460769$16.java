/*
 * A result listener tied to one Audio460769 activity and AudioItem: it shows returned metadata for
 * that item, and for error codes -3 and -1 it keeps the HTML in mLastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460769$16 implements New_TrackTitleReceiver.ResultListener {
	final Audio460769 activity;

	final AudioItem item;

	Audio460769$16(Audio460769 audio460769, AudioItem audioItem) {
		activity = audio460769;
		item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata res) {
		activity.showTrackInfo(item, res);
	}

	@Override
	public final void onError(String html, int code) {
		// Any other error code is dropped without recording anything.
		if (code == -3 || code == -1) {
			activity.mLastBadHtml = html;
		}
	}
	
}
