/*
 * Receives track-metadata lookup results for one audio item and passes them to its owner; on error
 * codes -3 or -1 it keeps the returned HTML.
 */
package com.mivorio.dev717264.app887919;

final class Audio460722$16 implements TrackLoader.ResultListener {
	final Audio460722 owner;
	final AudioItem item;

	Audio460722$16(final Audio460722 activity, final AudioItem audioItem) {
		owner = activity;
		item = audioItem;
	}

	@Override
	public final void onResult(final TrackMetadata result) {
		owner.displayTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int httpResponse) {
		// Any other error code is ignored.
		if (httpResponse == -3 || httpResponse == -1) {
			owner.trackInfoHtml = html;
		}
	}
}
