/*
 * Forwards a track info lookup result for the item fixed at construction to the activity's
 * showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

final class Audio460773_StreamInfoListener implements TrackInfoTask.Listener {
	final AudioItem item;
	final Audio460773 activity;

	Audio460773_StreamInfoListener(final Audio460773 audio, final AudioItem item) {
		this.activity = audio;
		this.item = item;
	}

	/**
	 * The empty() check is by reference, and null is passed through to showTrackInfo unchanged.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// A failed status page stores the item's uri, so it is not asked again.
		if (metadata == TrackMetadata.empty()) {
			this.activity.lastBadHtml = this.item.uri;
		}
		// The item captured when the task started is passed along, so the metadata applies to that
		// item.
		activity.showTrackInfo(this.item, metadata);
	}
}
