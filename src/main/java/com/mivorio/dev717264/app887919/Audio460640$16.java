package com.mivorio.dev717264.app887919;

final class Audio460640$16 implements TrackLoader.ResultListener {

	Audio460640$16(Audio460640 arg1, AudioItem item0) {
		outer = arg1;
		item = item0;
	}

	@Override
	public void onTrackLoaded(TrackMetadata trackMetadata) {
		Audio460640.access$3100(outer, item, trackMetadata);
	}

	/**
	 * Only error types -3 and -1 store the message on outer. Any other type is dropped.
	 */
	@Override
	public void onError(String error, int errorType) {
		if (errorType == -3 ||
		    errorType == -1) {
			outer.errorMessage = error;
		}
	}

	final Audio460640  outer;
	final AudioItem    item;

} /* class Audio460640.16 */
