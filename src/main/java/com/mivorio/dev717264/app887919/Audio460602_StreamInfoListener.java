/*
 * Passes one item's TrackInfoTask result to Audio460602.showTrackInfo. When the result is the very
 * instance TrackMetadata.empty() returns (compared by reference, not equals), it records the
 * item's uri first.
 */
package com.mivorio.dev717264.app887919;

final class Audio460602_StreamInfoListener
		implements TrackInfoTask.Listener {
	final Audio460602 audio;
	final AudioItem item;

	Audio460602_StreamInfoListener(Audio460602 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata response) {
		// A failure keeps the item's uri, so it is not asked again.
		if (response==TrackMetadata.empty()) {
			this.audio.lastBadHtml = this.item.uri;
		}
		// This runs for the empty result too, and only after lastBadHtml is set.
		this.audio.showTrackInfo(this.item, response);
	}
}
