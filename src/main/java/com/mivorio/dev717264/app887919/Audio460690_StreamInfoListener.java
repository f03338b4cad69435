/*
 * Forwards a stream info result for one captured Audio460690 item to showTrackInfo, after storing
 * the item's uri when the result is the empty marker.
 */
package com.mivorio.dev717264.app887919;

/**
 * Receives the stream metadata lookup result for one AudioItem on behalf of the activity.
 */
final class Audio460690_StreamInfoListener implements TrackInfoTask.Listener {

	Audio460690_StreamInfoListener(final Audio460690 instance, final AudioItem item) {
		activity = instance;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata trackMetadata) {
		// A failed lookup keeps the item's uri, so it is not asked again
		if (trackMetadata == TrackMetadata.empty()) {
			// Identity comparison: only the exact object from TrackMetadata.empty() causes this
			// store.
			this.activity.lastBadHtml = this.item.uri;
		}
		this.activity.showTrackInfo(this.item, trackMetadata);
	}

	final Audio460690 activity;
	final AudioItem item;
}
