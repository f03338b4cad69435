package com.mivorio.dev717264.app887919;

final class Audio460794$16 implements TrackInfoTask.Listener {
	final Audio460794 audio;
	final AudioItem item;

	Audio460794$16(
			Audio460794 audio,
			AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		// A failure keeps the stream's uri in lastBadHtml, so it is not asked again.
		if (metadata == TrackMetadata.empty()) {
			audio.lastBadHtml = item.uri;
		}
		audio.showTrackInfo(item, metadata);
	}
}
