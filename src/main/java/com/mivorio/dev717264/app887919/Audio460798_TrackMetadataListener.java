/*
 * Passes one item's stream-info result to its Audio460798 screen; only the exact
 * TrackMetadata.empty() instance, compared by reference, marks the item's uri first.
 */
package com.mivorio.dev717264.app887919;

final class Audio460798_TrackMetadataListener
	implements
		TrackInfoTask.Listener {
	Audio460798_TrackMetadataListener(Audio460798 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata track) {
		// A failure keeps the stream's uri in lastBadHtml, so it is not asked again.
		if (track == TrackMetadata.empty()) {
			audio.lastBadHtml = item.uri;
		}
		audio.showTrackInfo(item, track);
	}

	final Audio460798 audio;
	final AudioItem item;
}
