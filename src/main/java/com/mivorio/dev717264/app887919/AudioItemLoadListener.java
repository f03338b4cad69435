package com.mivorio.dev717264.app887919;

/**
 * Forwards track load results to the Audio460658 that owns item.
 */
final class AudioItemLoadListener implements TrackLoader.ResultListener {
	final AudioItem item;
	final Audio460658 outer;

	AudioItemLoadListener(Audio460658 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		outer.onTrackLoaded(item, metadata);
	}

	@Override
	public final void onError(String message, int errorCode) {
		// Only these error codes keep their message
		if (errorCode == -3 || errorCode == -1) {
			outer.lastErrorMessage = message;
		}
	}
}
