/*
 * Sends one item's TrackInfoTask result to Audio460616.showTrackInfo. It marks the item's uri as
 * failed when the result is the same instance as TrackMetadata.empty().
 */
package com.mivorio.dev717264.app887919;

/**
 * A class encapsulating what we do with the metadata once we've loaded it.
 */
 
final class Audio460616_StreamInfoListener implements TrackInfoTask.Listener {
		
	final Audio460616 outer;
	final AudioItem localItem;
		
	Audio460616_StreamInfoListener(Audio460616 outer, AudioItem item) {
		this.outer = outer;
		localItem = item;
	}
		
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// A failure stores the item's uri in lastBadHtml, so it is not asked again.
		if (metadata == TrackMetadata.empty()) {
			outer.lastBadHtml = localItem.uri;
		}
		// Called for every result, the empty one included.
		outer.showTrackInfo(localItem, metadata);
	}
}
