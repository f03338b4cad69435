package com.mivorio.dev717264.app887919;

/**
 * Forwards track load results to the Audio460658 that owns item.
 */
final class AudioItemLoadListener implements TrackInfoTask.Listener {
	final AudioItem item;
	final Audio460658 outer;

	AudioItemLoadListener(Audio460658 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// A failure keeps the item's uri, so it is not asked again
		if (metadata == TrackMetadata.empty()) {
			outer.lastBadHtml = item.uri;
		}
		outer.showTrackInfo(item, metadata);
	}
}
