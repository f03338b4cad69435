/*
 * Per-item listener that Audio460663 builds for stream lookups.
 */
package com.mivorio.dev717264.app887919;

final class Audio460663_StreamInfoListener implements TrackInfoTask.Listener {

	final Audio460663 owner;
	final AudioItem item;
	
	Audio460663_StreamInfoListener(Audio460663 audio, AudioItem audioitem) {
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		// A failure keeps the item's uri in lastBadHtml, so it is not asked again.
		if (result == TrackMetadata.empty()) {
			// Failure is found by reference comparison, so only the instance from
			// TrackMetadata.empty() marks it.
			owner.lastBadHtml = item.uri;
		}
		owner.showTrackInfo(item, result);   
	}
}
