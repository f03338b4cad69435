/*
 * Holds one Audio460792 screen and one item. The empty check uses ==, so only the instance
 * TrackMetadata.empty() returns causes lastBadHtml to be written.
 */
package com.mivorio.dev717264.app887919;

/**
 * Forwards loaded track info to outer through showTrackInfo.
 */
final class Audio460792_StreamInfoListener implements TrackInfoTask.Listener {
	final Audio460792 outer;
	final AudioItem item;

	Audio460792_StreamInfoListener(Audio460792 audio, AudioItem item) {
			outer = audio;
			this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackMetadata ti) {
			if (ti == TrackMetadata.empty()) {
					// A failure keeps the stream's uri in lastBadHtml, so it is not asked again.
					outer.lastBadHtml = item.uri;
			}
			// Called for every result, empty ones included.
			outer.showTrackInfo(item, ti);
	}
}
