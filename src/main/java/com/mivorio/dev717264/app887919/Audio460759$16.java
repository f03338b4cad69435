package com.mivorio.dev717264.app887919;

final class Audio460759$16 implements TrackLoader.ResultListener {
	final Audio460759 outer;
	final AudioItem item;

	Audio460759$16(final Audio460759 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(final TrackMetadata metadata) {
		Audio460759.onTrackMetadataLoaded(outer, item, metadata);
	}

	@Override
	public final void onError(final String error, final int statusCode) {
		// Only status codes -3 and -1 store the error text on outer. Any other code is dropped
		// without effect.
		if (statusCode == -3 || statusCode == -1) {
			outer.errorMessage = error;
		}
	}
}
