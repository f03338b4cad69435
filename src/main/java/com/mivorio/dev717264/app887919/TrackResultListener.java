package com.mivorio.dev717264.app887919;

final class TrackResultListener implements TrackInfoTask.Listener {
	
	final Audio460569 audio;
	final AudioItem item;
	
	TrackResultListener(Audio460569 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// A failure keeps the stream's uri, so it is not asked again.
		if (metadata == TrackMetadata.empty()) {
			audio.lastBadHtml = item.uri;
		}
		audio.showTrackInfo(item, metadata);
	}
	
}
