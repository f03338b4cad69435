package com.mivorio.dev717264.app887919;

/**
 * Passes track load results on to audio. Only onLoaded forwards data.
 */
final class AudioTrackResultListener implements TrackLoader.ResultListener {
    final Audio460756 audio;
    final AudioItem item;

    AudioTrackResultListener(final Audio460756 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata metadata) {
    	Audio460756.access$3100(audio, item, metadata);
    }

    @Override
	public final void onError(final String message, final int code) {
		// Only codes -3 and -1 keep the message, stored as audio.fullUrl. Other errors change
		// nothing.
		if ((code == -3) || (code == -1)) {
    		audio.fullUrl = message;
    	}
    }
}
