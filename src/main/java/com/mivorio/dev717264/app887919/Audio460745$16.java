/*
 * Forwards loaded stream metadata for one item to Audio460745 and keeps the HTML of some failed
 * loads on it.
 */
package com.mivorio.dev717264.app887919;

/** Receives the result of loading stream info for a track. */
final class Audio460745$16 implements StreamInfoTask.LoadListener {
	final Audio460745 outer;
	final AudioItem item;

	Audio460745$16(Audio460745 audio460745, AudioItem audioItem) {
		outer = audio460745;
		item = audioItem;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		outer.onStreamInfoLoadedFromServer(item, metadata);
	}

	@Override
	public final void onLoadStatus(String html, int status) {
		// Only statuses -3 and -1 keep the HTML; every other status is ignored.
		if ((status == -3) || (status == -1))
			outer.lastBadHtml = html;
	}
}
