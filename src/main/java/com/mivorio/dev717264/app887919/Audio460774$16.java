/*
 * Receives a track loader's result for one AudioItem: it applies the metadata to that item, or, on
 * error codes -3 or -1, stores the error text in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460774$16 implements TrackLoader.ResultListener {
	final Audio460774 audio;
	final AudioItem item;

	Audio460774$16(Audio460774 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(TrackMetadata metadata) {
		audio.applyMetadata(item, metadata);
	}

	@Override
	public final void onError(String text, int errorCode) {
		if (errorCode == -3 || errorCode == -1)
			audio.lastBadHtml = text;
	}
}
