package com.mivorio.dev717264.app887919;

final class AudioLoadCallback implements TrackInfoTask.Listener {
	final Audio460605 audio;
	final AudioItem item;
	
	AudioLoadCallback(Audio460605 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata md) {
		// A failure keeps the stream's URL, so it is not asked again.
		if (md == TrackMetadata.empty()) {
			audio.lastBadHtml = item.uri;
		}
		audio.showTrackInfo(item, md);
	}
}
