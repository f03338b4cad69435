/*
 * Stream-lookup callback for one Audio460740 item. It records the item's uri only when the result
 * is the exact TrackMetadata.empty() instance, then always shows the result.
 */
package com.mivorio.dev717264.app887919;

final class Audio460740_StreamInfoListener implements TrackInfoTask.Listener {
	final com.mivorio.dev717264.app887919.Audio460740 audio;
	final AudioItem item;

	Audio460740_StreamInfoListener(com.mivorio.dev717264.app887919.Audio460740 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	/**
	 * A failure keeps the item's uri in lastBadHtml, so it is not asked again.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// A reference comparison, so a distinct but empty-looking object does not count as a
		// failure.
		if (metadata == TrackMetadata.empty()) {
			audio.lastBadHtml = item.uri;
		}
		audio.showTrackInfo(item, metadata);
	}
}
