package com.mivorio.dev717264.app887919;

/**
 * Passes track loader results for one item back to the activity.
 */
final class Audio460596$16 implements TrackLoader.ResultListener {
	final Audio460596 audio;
	final AudioItem item;

	Audio460596$16(Audio460596 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	// Track metadata received.
	@Override public final void onTrackMetadata(TrackMetadata metadata) {
		audio.handleTrackMetadata(item, metadata);
	}

	@Override public final void onError(String details, int statusCode) {
		// Only status codes -3 and -1 keep the details; other errors are dropped here.
		if (statusCode == -3 || statusCode == -1) {
			audio.trackInfoError = details;
		}
	}
}
