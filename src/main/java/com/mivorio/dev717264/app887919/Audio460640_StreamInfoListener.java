/*
 * Passes a metadata result for one AudioItem to outer.showTrackInfo. When the result is the exact
 * TrackMetadata.empty() instance, it first stores the item's uri in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460640_StreamInfoListener implements TrackInfoTask.Listener {

	Audio460640_StreamInfoListener(Audio460640 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

	/**
	 * A failure stores the item's uri on outer, so it is not asked again.
	 */
	@Override
	public void onTrackInfo(TrackMetadata trackMetadata) {
		if (trackMetadata == TrackMetadata.empty()) {
			outer.lastBadHtml = item.uri;
		}
		// The result is forwarded in every case, including the empty instance and null.
		outer.showTrackInfo(item, trackMetadata);
	}

	/**
	 * These final fields are set only in the constructor, and Java allows declaring them after the
	 * methods.
	 */
	final Audio460640  outer;
	final AudioItem    item;

} /* class Audio460640.16 */
