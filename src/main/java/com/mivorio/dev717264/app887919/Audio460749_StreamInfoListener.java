/*
 * Handles the result of a track-info lookup for one AudioItem. An empty result, matched by
 * reference identity with ==, has the item's uri recorded on the activity, and every result then
 * goes on to showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

final class Audio460749_StreamInfoListener implements TrackInfoTask.Listener {
    final AudioItem item;
    final Audio460749 audio;

    Audio460749_StreamInfoListener(Audio460749 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // A failure keeps the item's uri in lastBadHtml, so it is not asked again.
        if (metadata == TrackMetadata.empty()) {
            this.audio.lastBadHtml = this.item.uri;
        }
        this.audio.showTrackInfo(this.item, metadata);
    }
}
