package com.mivorio.dev717264.app887919;

final class Audio460773$16 implements StreamInfoTask.LoadListener {
	final AudioItem item;
	final Audio460773 activity;

	Audio460773$16(final Audio460773 audio460773, final AudioItem item) {
		this.activity = audio460773;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		// The item captured when the task started is passed along, so the metadata applies to that
		// item.
		Audio460773.access$3100(activity, this.item, metadata);
	}

	@Override
	public final void onStatus(final String message, final int status) {
		// Only status codes -3 and -1 store the message. Any other code leaves the previous
		// message in place.
		if (status == -3 || status == -1) {
			this.activity.streamStatusMessage = message;
		}
	}
}
