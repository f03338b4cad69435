package com.mivorio.dev717264.app887919;

/**
 * Forwards loaded track info to outer through access$3100.
 */
final class Audio460792$16 implements TrackLoader.ResultListener {
	final Audio460792 outer;
	final AudioItem item;

	Audio460792$16(Audio460792 audio, AudioItem item) {
			outer = audio;
			this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo2 ti) {
			Audio460792.access$3100(outer,item, ti);
	}

	@Override
	public final void onError(String error, int responseCode) {
			// For any other code the message is dropped and trackInfoError keeps its previous
			// value.
			if (responseCode == -3 || responseCode == -1) {
					// The message is kept only for these two response codes
					outer.trackInfoError = error;
			}
	}
}
