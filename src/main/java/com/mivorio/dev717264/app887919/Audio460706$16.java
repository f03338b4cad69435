package com.mivorio.dev717264.app887919;

final class Audio460706$16 implements MetadataRetriever.ResultListener {
	final Audio460706 audio;
	final AudioItem item;

	Audio460706$16(final Audio460706 audio, final AudioItem audioItem) {
		this.audio = audio;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		Audio460706.access$3100(this.audio, this.item, metadata);
	}

	@Override
	public final void onStatus(String statusMessage, int statusCode) {
		// Only status codes -3 and -1 record a message; all other codes are ignored.
		if (statusCode == -3 || statusCode == -1) {
			this.audio.metadataStatusMessage = statusMessage;
		}
	}
}
