/*
 * Receives metadata for one item. It records the item's URI in lastBadHtml when the result is the
 * same object TrackMetadata.empty() returns, then passes both to showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

final class AudioTrackListener implements TrackInfoTask.Listener {
    final Audio460715 audio;
    final AudioItem item;

    AudioTrackListener(final Audio460715 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata info) {
        if (info == TrackMetadata.empty()) {
            audio.lastBadHtml = item.uri;
        }
    	audio.showTrackInfo(this.item, info);
    }
}
