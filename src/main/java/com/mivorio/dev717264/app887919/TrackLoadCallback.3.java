package com.mivorio.dev717264.app887919;

final class TrackLoadCallback implements TrackLoader.TrackLoadListener {

	final Audio460691 owner;
	final AudioItem item;
	
	TrackLoadCallback(Audio460691 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(TrackMetadata metadata) {
		owner.onTrackMetadataLoaded(item, metadata);
	}

	/**
	 * Only status codes -3 and -1 update the owner's status message. All other codes are ignored.
	 */
	@Override
	public final void onStatus(String message, int status) {
		if (status == -3 || status == -1) {
			owner.statusMessage = message;
		}
	}

}
