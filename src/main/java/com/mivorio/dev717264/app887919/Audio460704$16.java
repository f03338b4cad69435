package com.mivorio.dev717264.app887919;

final class Audio460704$16
		implements TrackMetadataLoader.ResultListener {
	final Audio460704 audio;
	final AudioItem item;

	Audio460704$16(Audio460704 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onItemError(String message, int code) {
		// Only codes -3 and -1 keep the message in trackErrorMessage. Any other code is dropped.
		if ((code == -3) || (code == -1)) {
			audio.trackErrorMessage = message;
		}
	}

	@Override
	public final void onItemReady(final TrackMetadata metadata) {
		Audio460704.access$3100(audio, item, metadata);
	}
}
