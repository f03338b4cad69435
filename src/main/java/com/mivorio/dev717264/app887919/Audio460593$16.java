package com.mivorio.dev717264.app887919;

/**
 * Bound to one item; its callbacks are passed to the owner with that item.
 */
final class Audio460593$16 implements TrackLoader.LoadListener {

	private final Audio460593 owner;
	private final AudioItem item;

	Audio460593$16(Audio460593 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata metadata) {
		Audio460593.access$3100(this.owner, this.item, metadata);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Only codes -3 and -1 keep the message as the owner's last error. All other codes are
		// ignored.
		if ((code == -3) || (code == -1))
			this.owner.lastErrorMessage = message;
	}
}
