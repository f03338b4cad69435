package com.mivorio.dev717264.app887919;

final class Audio460602$16
		implements ItemRequest.Listener {
	final Audio460602 audio;
	final AudioItem item;

	Audio460602$16(Audio460602 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ItemResponse response) {
		Audio460602.access$3100(this.audio, this.item, response);
	}

	@Override
	public final void onError(String message, int code) {
		// Only these two codes keep the message; other errors are dropped.
		if ((code==-3) || (code==-1)) {
			this.audio.lastBadHtml = message;
		}
	}
}
