package com.mivorio.dev717264.app887919;

final class TrackLoadCallback implements TrackLoader.ResultListener {
	final Audio460571 audio;
	final AudioItem item;
	
	TrackLoadCallback(Audio460571 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackLoaded(TrackMetadata metadata) {
		audio.showTrackInfo(item, metadata);
	}
	
	@Override
	public final void onTrackError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML; other errors are dropped.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
