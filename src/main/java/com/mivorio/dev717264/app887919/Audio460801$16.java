package com.mivorio.dev717264.app887919;

/**
 * Bound to one AudioItem. Metadata is shown against that item.
 */
final class Audio460801$16 implements TrackLoader.ResultListener {
	final Audio460801 audio;
	final AudioItem item;

	Audio460801$16(final Audio460801 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(final TrackMetadata metadata) {
		audio.showTrackMetadata(item, metadata);
	}

	@Override
	public final void onUrlStatus(final String url, final int responseCode) {
		// Keep the URL only for these two result codes
		if (responseCode == -3 || responseCode == -1) {
			// Any other response code leaves the previously stored trackInfoUrl in place.
			audio.trackInfoUrl = url;
		}
	}
}
