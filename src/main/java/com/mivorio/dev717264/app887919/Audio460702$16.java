/*
 * Forwards stream-info results for one AudioItem to Audio460702. Metadata goes to showTrackInfo,
 * and for error codes -3 or -1 the error message is kept in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460702$16 implements StreamInfoTask.LoadListener {
	final Audio460702 activity;
	final AudioItem val$item;

	Audio460702$16(Audio460702 audio460702, AudioItem audioitem) {
		activity = audio460702;
		val$item = audioitem;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		Audio460702.showTrackInfo(activity, val$item, metadata);
	}

	@Override
	public final void onError(String errorMessage, int errorCode) {
		// Any other error code is dropped without changing the activity.
		if(errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = errorMessage;
		}
	}

}
