/*
 * Forwards each lookup result for one captured AudioItem to Audio460703.showTrackInfo, and records
 * the uri beforehand when the result is the empty metadata.
 */
package com.mivorio.dev717264.app887919;

final class Audio460703_StreamInfoListener implements TrackInfoTask.Listener {
	final Audio460703 outer;

	final AudioItem item;

	Audio460703_StreamInfoListener(final Audio460703 audio, final AudioItem audioitem) {
		this.outer = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// A failed lookup keeps the item's uri in lastBadHtml, so it is not asked again.
		if (metadata == TrackMetadata.empty()) {
			outer.lastBadHtml = item.uri;
		}
		this.outer.showTrackInfo(item, metadata);
	}
}
