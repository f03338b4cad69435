/*
 * Passes a finished track-info lookup for one AudioItem back to its Audio460691 owner, which
 * receives the item together with the result.
 */
package com.mivorio.dev717264.app887919;

final class Audio460691_TrackLoadCallback implements TrackInfoTask.Listener {

	final Audio460691 owner;
	final AudioItem item;
	
	Audio460691_TrackLoadCallback(Audio460691 owner, AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	/**
	 * A failed load keeps the item's uri in the owner's lastBadHtml, so it is not asked again.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// A reference comparison: only the very object TrackMetadata.empty() returns takes this
		// branch.
		if (metadata == TrackMetadata.empty()) {
			owner.lastBadHtml = item.uri;
		}
		owner.showTrackInfo(item, metadata);
	}

}
