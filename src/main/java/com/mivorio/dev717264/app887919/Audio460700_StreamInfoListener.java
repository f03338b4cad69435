/*
 * Pairs lookup results with the AudioItem captured at construction and passes both to
 * Audio460700.showTrackInfo, noting the uri in lastBadHtml for the empty result.
 */
package com.mivorio.dev717264.app887919;

/**
 * Forwards stream info results for one item to the activity.
 */
final class Audio460700_StreamInfoListener implements TrackInfoTask.Listener {
final Audio460700 audio;
final AudioItem item;
    /**
     * Both references are set once here and never change.
     */
    Audio460700_StreamInfoListener(Audio460700 a, AudioItem i) {
        audio = a; item = i;
    }
	@Override
	public final void onTrackInfo(TrackMetadata metadata) {
		// A failed lookup keeps the item's uri, so it is not asked again.
		if (metadata == TrackMetadata.empty()) {
			audio.lastBadHtml = item.uri;
		}
		audio.showTrackInfo(item, metadata);
	}
}
