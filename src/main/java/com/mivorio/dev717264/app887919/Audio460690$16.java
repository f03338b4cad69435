package com.mivorio.dev717264.app887919;

/**
 * Receives the stream metadata lookup result for one AudioItem on behalf of the activity.
 */
final class Audio460690$16 implements StreamInfoTask.LoadListener {

	Audio460690$16(final Audio460690 instance, final AudioItem item) {
		activity = instance;
		this.item = item;
	}

	@Override
	public final void onLoaded(final TrackMetadata trackMetadata) {
		Audio460690.access$3100(this.activity, this.item, trackMetadata);
	}

	@Override
	public final void onFailed(String message, int statusCode) {
		// Only the messages of failure codes -3 and -1 are kept
		if (statusCode == -3 || statusCode == -1) {
			this.activity.streamErrorMessage = message;
		}
	}

	final Audio460690 activity;
	final AudioItem item;
}
