/*
 * Routes the TrackInfoTask result for one item back to its Audio460794 screen, recording a failed
 * lookup before the screen shows whatever arrived.
 */
package com.mivorio.dev717264.app887919;

final class Audio460794_StreamInfoListener implements TrackInfoTask.Listener {
	final Audio460794 audio;
	final AudioItem item;

	Audio460794_StreamInfoListener(
			Audio460794 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		// A failure keeps the stream's uri in lastBadHtml, so it is not asked again.
		if (metadata == TrackMetadata.empty()) {
			audio.lastBadHtml = item.uri;
		}
		audio.showTrackInfo(item, metadata);
	}
}
