package com.mivorio.dev717264.app887919;

// Stream info listener - passes loaded metadata on to the track info dialog.
final class Audio460808$16 implements StreamInfoTask.LoadListener {
	final Audio460808 audio;
	final AudioItem item;
	Audio460808$16(final Audio460808 audio,
			final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}

	@Override
	public final void onLoadError(String html, int errorCode) {
		// Remember the response for these error codes.
		if ((errorCode == -3) ||
				(errorCode == -1)) {
			audio.lastBadHtml = html;
		}
	}
}
