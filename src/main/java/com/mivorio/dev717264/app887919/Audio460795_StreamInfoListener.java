/*
 * Stream-info callback for one Audio460795 item; the failure test uses ==, so only the exact
 * instance returned by TrackMetadata.empty() marks the uri.
 */
package com.mivorio.dev717264.app887919;

final class Audio460795_StreamInfoListener implements TrackInfoTask.Listener {
	final Audio460795 audio;
	final AudioItem item;
	
	Audio460795_StreamInfoListener(Audio460795 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	/**
	 * A failure records the stream's uri in lastBadHtml, so it is not asked again.
	 */
	@Override public final void onTrackInfo(TrackMetadata metadata) {
		if(metadata == TrackMetadata.empty())
			audio.lastBadHtml = item.uri;
		audio.showTrackInfo(item, metadata);
	}
}
