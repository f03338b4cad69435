package com.mivorio.dev717264.app887919;

/**
 * Passes results for one item to Audio460788.
 */
final class AudioLoadListener implements TrackInfoTask.Listener {

	private final AudioItem item;
	private final Audio460788 outer;

	AudioLoadListener(Audio460788 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata result) {
		// A failed lookup records the item's uri, so it is not asked again.
		if (result == TrackMetadata.empty()) {
			outer.lastBadHtml = item.uri;
		}
		outer.showTrackInfo(item, result);
	}
}
