/*
 * Stores item.uri in the activity's lastBadHtml only when meta is the same reference
 * TrackMetadata.empty() returns, then calls showTrackInfo with item and meta in every case.
 */
package com.mivorio.dev717264.app887919;

/**
 * Passes the metadata result for one item to the activity.
 */
final class Audio460629_StreamInfoListener implements TrackInfoTask.Listener {
	final Audio460629 activity;
	final AudioItem item;

	Audio460629_StreamInfoListener(Audio460629 audio460629, AudioItem audio) {
		activity = audio460629;
		item = audio;
	}

	@Override
	public final void onTrackInfo(TrackMetadata meta) {
		// keep the item's uri when the metadata failed, so it is not asked again
		if (meta == TrackMetadata.empty()) {
			activity.lastBadHtml = item.uri;
		}
		activity.showTrackInfo(item, meta);
	}
}
