/*
 * Compares a stream info result by reference with TrackMetadata.empty(), then always forwards the
 * item and result to showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

final class Audio460571_TrackLoadCallback implements TrackInfoTask.Listener {
	final Audio460571 audio;
	final AudioItem item;
	
	Audio460571_TrackLoadCallback(Audio460571 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// A failure keeps the item's uri in lastBadHtml, so it is not asked again.
		if (metadata == TrackMetadata.empty()) {
			audio.lastBadHtml = item.uri;
		}
		audio.showTrackInfo(item, metadata);
	}
}
