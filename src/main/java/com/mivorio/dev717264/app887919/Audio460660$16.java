/*
 * Handles one item's metadata fetch: a loaded result is passed on with the item to
 * Audio460660.access$3100, and on some errors the returned html is stored on the activity.
 */
package com.mivorio.dev717264.app887919;

final class Audio460660$16 implements TrackMetadataFetcher.LoadListener {

	private final Audio460660 activity;

	private final AudioItem item;

	Audio460660$16(Audio460660 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		Audio460660.access$3100(this.activity, this.item, metadata);
	}

	@Override
	public final void onError(String html, int code) {
		// Only codes -3 and -1 keep the html in lastBadHtml; any other code is ignored.
		if (code != -3) {
			if (code != -1) {
				return;
			}
		}
		this.activity.lastBadHtml = html;
	}
}
