/*
 * Hands each TrackInfoTask result to Audio460614.showTrackInfo. Failure is detected by reference
 * equality with TrackMetadata.empty(), not by equals.
 */
package com.mivorio.dev717264.app887919;

/**
 * Forwards loaded metadata to the track-info dialog and keeps the uri of a failed item.
 */
final class Audio460614_StreamInfoListener implements TrackInfoTask.Listener {
	final Audio460614 audio;
	final AudioItem item;

	Audio460614_StreamInfoListener(Audio460614 audio, AudioItem audioItem) {
		this.audio = audio;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		// A failed item is not asked again.
		if (result == TrackMetadata.empty()) {
			audio.lastBadHtml = item.uri;
		}
		// Also reached for the empty result, after lastBadHtml is set.
		audio.showTrackInfo(item, result);
	}
}
