package com.mivorio.dev717264.app887919;

// implements StreamInfoTask.LoadListener

final class Audio460563$16 implements StreamInfoTask.LoadListener {
	final Audio460563 audio;
	final AudioItem item;
	Audio460563$16(final Audio460563 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onLoaded(final TrackMetadata metadata) {
		// Passes the loaded metadata on together with the item this listener was created for.
		Audio460563.access$3100(this.audio, this.item, metadata);
	}
	@Override
	public final void onError(final String htmlResponse, final int status) {
		// Only statuses -3 and -1 store the response in lastBadHtml. Any other status leaves the
		// earlier value in place.
		if (-3 == status) {
			this.audio.lastBadHtml = htmlResponse;
		}
		else if (-1 == status) {
			this.audio.lastBadHtml = htmlResponse;
		}
	}
}
