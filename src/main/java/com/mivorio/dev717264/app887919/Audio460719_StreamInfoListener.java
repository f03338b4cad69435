/*
 * Passes a track-info result for one item on to Audio460719.showTrackInfo. When the result is, by
 * reference, the object TrackMetadata.empty() returns, it first stores the item's uri in
 * lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460719_StreamInfoListener implements TrackInfoTask.Listener {
	final Audio460719 activity;
	final AudioItem item;

	Audio460719_StreamInfoListener(Audio460719 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata info2) {
		// A failure records the item's URL in lastBadHtml, so it is not asked again.
		if (info2 == TrackMetadata.empty()) {
			activity.lastBadHtml = item.uri;
		}
		activity.showTrackInfo(item, info2);
	}
}
