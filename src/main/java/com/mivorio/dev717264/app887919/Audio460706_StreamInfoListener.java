/*
 * Relays a track-info result for one item to Audio460706.showTrackInfo. Before doing so, it
 * records the item's uri in lastBadHtml when the result is the very object (==) that
 * TrackMetadata.empty() returns.
 */
package com.mivorio.dev717264.app887919;

final class Audio460706_StreamInfoListener implements TrackInfoTask.Listener {
	final Audio460706 audio;
	final AudioItem item;

	Audio460706_StreamInfoListener(final Audio460706 audio, final AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// A failure records the item's uri in lastBadHtml, so it is not asked again.
		if (metadata == TrackMetadata.empty()) {
			this.audio.lastBadHtml = this.item.uri;
		}
		this.audio.showTrackInfo(this.item, metadata);
	}
}
