/*
 * Passes loaded track metadata and the item to the activity; for error codes -3 and -1 keeps the
 * headers in lastBadHtml and ignores other codes.
 */
package com.mivorio.dev717264.app887919;

final class Audio460613$16 implements StreamInfoTask.LoadListener {
	final Audio460613 activity;

	final AudioItem item;

	Audio460613$16(Audio460613 audio,
			final AudioItem item) {
		activity = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackMetadata metadata) {
		Audio460613.access$3100(activity, item,
				metadata);
	}

	@Override
	public final void onError(final String headers, final int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml=headers;
		}
	}
}
