package com.mivorio.dev717264.app887919;

final class Audio460795$16 implements TrackLoader.ResultListener {
	final Audio460795 audio;
	final AudioItem item;
	
	Audio460795$16(Audio460795 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override public final void onLoadResult(TrackMetadata metadata) {
		Audio460795.applyTrackMetadata(audio, item, metadata);
	}
	
	/**
	 * Only status codes -3 and -1 record the error text. All other codes are ignored.
	 */
	@Override public final void onLoadError(String error, int status) {
		if(status == -3 || status == -1)
			audio.loadError = error;
	}
}
