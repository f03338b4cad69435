package com.mivorio.dev717264.app887919;

/**
 * Passes track load results on to audio.
 */
final class AudioTrackResultListener implements TrackInfoTask.Listener {
    final Audio460756 audio;
    final AudioItem item;

    AudioTrackResultListener(final Audio460756 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata metadata) {
		// A failed lookup keeps the item's uri, stored as audio.lastBadHtml.
		if (metadata == TrackMetadata.empty()) {
    		audio.lastBadHtml = item.uri;
    	}
    	audio.showTrackInfo(item, metadata);
    }
}
