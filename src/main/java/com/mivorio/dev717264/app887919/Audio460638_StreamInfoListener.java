/*
 * Forwards metadata for one AudioItem to outer.showTrackInfo. When the result is the
 * TrackMetadata.empty() instance, it first stores the item's uri in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460638_StreamInfoListener implements TrackInfoTask.Listener {
	final Audio460638 outer;
	final AudioItem item;
	Audio460638_StreamInfoListener(Audio460638 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// A failure records the failed URL, so it is not asked again.
		if (metadata == TrackMetadata.empty())
			outer.lastBadHtml = item.uri;
		// The metadata is forwarded whatever its value, including null.
		this.outer.showTrackInfo(this.item, metadata);
	}

}
