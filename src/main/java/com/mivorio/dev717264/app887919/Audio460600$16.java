package com.mivorio.dev717264.app887919;

/**
 * Receives the result of loading the track metadata for an audio item.
 */
final class Audio460600$16  implements TrackLoader.ResultListener {
	final Audio460600		audio;
	final AudioItem			audioItem;
	
	Audio460600$16(Audio460600 audio, AudioItem audioItem) {
		this.audio = audio;
		this.audioItem = audioItem;
	}
	
	@Override
	public final void onLoaded(TrackMetadata metadata) {
		audio.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -3 and -1 keep the returned HTML; all other errors are ignored.
		if (errorCode == -3 || errorCode == -1) {
			audio.lastBadHtml = html;
		}
	}
}
