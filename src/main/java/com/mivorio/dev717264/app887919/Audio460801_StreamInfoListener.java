/*
 * Handles the result of a live stream's status lookup for one playlist item on the 460801 screen.
 * Every result, empty or not, goes to showTrackInfo, which posts the dialog work to the main
 * thread.
 */
package com.mivorio.dev717264.app887919;

/**
 * Bound to one AudioItem. Metadata is shown against that item.
 */
final class Audio460801_StreamInfoListener implements TrackInfoTask.Listener {
	final Audio460801 audio;
	final AudioItem item;

	Audio460801_StreamInfoListener(final Audio460801 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		// Keep the URL only when the lookup failed, so it is not asked again.
		if (metadata == TrackMetadata.empty()) {
			audio.lastBadHtml = item.uri;
		}
		audio.showTrackInfo(item, metadata);
	}
}
