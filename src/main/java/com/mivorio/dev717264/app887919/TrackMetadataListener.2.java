package com.mivorio.dev717264.app887919;

final class TrackMetadataListener
	implements
		TrackLoader.ResultListener {
	TrackMetadataListener(Audio460798 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata track) {
		Audio460798.access$3100(audio, item, track);
	}

	@Override
	public final void onError(String content, int status) {
		// Only status -3 or -1 keeps the content in lastBadHtml. Other errors are ignored.
		if (status == -3 || status == -1) {
			audio.lastBadHtml = content;
		}
	}

	final Audio460798 audio;
	final AudioItem item;
}
