/*
 * Forwards a track-info result for one item to Audio460704.showTrackInfo, first storing the item's
 * uri in lastBadHtml when the result is, by reference, the object TrackMetadata.empty() returns.
 */
package com.mivorio.dev717264.app887919;

final class Audio460704_StreamInfoListener
		implements TrackInfoTask.Listener {
	final Audio460704 audio;
	final AudioItem item;

	Audio460704_StreamInfoListener(Audio460704 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		// A failed load keeps the item's uri in lastBadHtml, so it is not asked again.
		if (metadata == TrackMetadata.empty()) {
			audio.lastBadHtml = item.uri;
		}
		audio.showTrackInfo(item, metadata);
	}
}
