package com.mivorio.dev717264.app887919;

final class AudioLoadCallback implements ResultListener {
	final Audio460605 audio;
	final AudioItem item;
	
	AudioLoadCallback(Audio460605 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackMetadata(TrackMetadata md) {
		audio.showTrackInfo(item, md);
	}
	
	@Override
	public final void onFailure(String html, int reason) {
		// Only reasons -3 and -1 keep the HTML; other failures leave lastBadHtml unchanged.
		if (reason == -3
				|| reason == -1) {
			audio.lastBadHtml = html;
		}
	}
}
