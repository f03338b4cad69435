/*
 * Sends a track-info result for one item to Audio460720.showTrackInfo, always passing the metadata
 * through unchanged. It first stores the item's uri in lastBadHtml only when the result is the
 * very object (==) that TrackMetadata.empty() returns; an equal-looking but distinct object does
 * not count.
 */
package com.mivorio.dev717264.app887919;

/**
 * Receives track metadata or an error for one audio item.
 */
final class Audio460720_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460720 audio;
    final AudioItem item;

    Audio460720_StreamInfoListener(Audio460720 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // A failure keeps the item's uri in lastBadHtml, so it is not asked again.
        if (metadata == TrackMetadata.empty()) {
            audio.lastBadHtml = item.uri;
        }
        audio.showTrackInfo(item, metadata);
    }
}
