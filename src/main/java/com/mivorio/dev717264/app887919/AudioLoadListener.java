package com.mivorio.dev717264.app887919;

/**
 * Passes results for one item to Audio460788.
 */
final class AudioLoadListener implements TrackLoader.ResultListener {

	private final AudioItem item;
	private final Audio460788 outer;

	AudioLoadListener(Audio460788 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata result) {
		outer.setData(item, result);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message; every other code is ignored.
		if (code == -3 || code == -1) {
			outer.errorMessage = message;
		}
	}
}
