/*
 * Forwards one item's metadata result to Audio460676.showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

/**
 * Passes metadata results for one item back to the activity.
 */
final class Audio460676_StreamInfoListener implements TrackInfoTask.Listener {
	
	final Audio460676 activity;
	final AudioItem item;
	
	Audio460676_StreamInfoListener(Audio460676 audio, AudioItem audioitem) {
		activity = audio;
		item = audioitem;
	}

	/**
	 * A failure keeps the item's uri in lastBadHtml, so it is not asked again.
	 */
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// == compares references, so only the instance TrackMetadata.empty() returns is treated as
		// a failure, and null is passed on unmarked.
		if (metadata == TrackMetadata.empty())
			activity.lastBadHtml = item.uri;
		// Called for every result, including a failure.
		activity.showTrackInfo(item, metadata);
	}
}
