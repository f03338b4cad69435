/*
 * Each instance serves one item, so lastBadHtml is only ever set to that item's uri.
 */
package com.mivorio.dev717264.app887919;

/**
 * Passes track loader results for one item back to the activity.
 */
final class Audio460596_StreamInfoListener implements TrackInfoTask.Listener {
	final Audio460596 audio;
	final AudioItem item;

	Audio460596_StreamInfoListener(Audio460596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Track metadata received.
	@Override public final void onTrackInfo(TrackMetadata metadata) {
		// A failure keeps the item's uri, so it is not asked again.
		if (metadata == TrackMetadata.empty()) {
			audio.lastBadHtml = item.uri;
		}
		// Forwarding happens whether or not the uri was recorded, so showTrackInfo also receives
		// the failure marker.
		audio.showTrackInfo(item, metadata);
	}
}
