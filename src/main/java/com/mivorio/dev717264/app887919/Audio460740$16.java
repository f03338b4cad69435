package com.mivorio.dev717264.app887919;

final class Audio460740$16 implements StreamInfoTask.LoadListener {
	final com.mivorio.dev717264.app887919.Audio460740 audio;
	final AudioItem item;

	Audio460740$16(com.mivorio.dev717264.app887919.Audio460740 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		audio.onStreamInfoLoaded(item, metadata);
	}

	/**
	 * Only error types -3 and -1 keep the returned html. All other errors are dropped.
	 */
	@Override
	public final void onLoadError(String html, int errorType) {
		if (errorType == -3 || errorType == -1) {
			audio.lastBadHtml = html;
		}
	}
}
