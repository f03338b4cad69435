package com.mivorio.dev717264.app887919;

final class Audio460794$16 implements TrackLoader.ResultListener {
	final Audio460794 audio;
	final AudioItem item;

	Audio460794$16(
			Audio460794 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded(final TrackMetadata metadata) {
		Audio460794.applyTrackMetadata(audio, item, metadata);
	}

	@Override
	public final void onError(final String description, final int code) {
		// Only error codes -3 and -1 are kept as trackLoadError. All other codes are ignored.
		if (code == -3 || code == -1) {
			audio.trackLoadError = description;
		}
	}
}
