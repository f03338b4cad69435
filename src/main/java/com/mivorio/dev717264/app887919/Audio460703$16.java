package com.mivorio.dev717264.app887919;

final class Audio460703$16 implements StreamInfoTask.LoadListener {
	final Audio460703 outer;

	final AudioItem val$item;

	Audio460703$16(final Audio460703 audio, final AudioItem audioitem) {
		this.outer = audio;
		val$item = audioitem;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		this.outer.showTrackInfo(val$item, metadata);
	}

	@Override
	public final void onError(String msg, int error) {
		// Only error codes -3 and -1 keep the message in lastBadHtml; any other code is ignored.
		if (error == -3 || error == -1) {
			outer.lastBadHtml = msg;
		}
	}
}
