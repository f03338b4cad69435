/*
 * Handles one item's lookup result. An empty result, matched by ==, has its uri stored on outer,
 * and showTrackInfo then always runs.
 */
package com.mivorio.dev717264.app887919;

final class Audio460759_StreamInfoListener implements TrackInfoTask.Listener {
	final Audio460759 outer;
	final AudioItem item;

	Audio460759_StreamInfoListener(final Audio460759 outer, final AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackMetadata metadata) {
		// A failed lookup stores the item's uri on outer, so it is not asked again.
		if (metadata == TrackMetadata.empty()) {
			outer.lastBadHtml = item.uri;
		}
		outer.showTrackInfo(item, metadata);
	}
}
