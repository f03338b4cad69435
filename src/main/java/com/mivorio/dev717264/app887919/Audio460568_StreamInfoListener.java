/*
 * Handles a stream info lookup. A result is treated as failed only when it is the very object
 * TrackMetadata.empty() returns, because == compares references, and in that case the item's uri
 * goes into lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460568_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460568 audio;
    final AudioItem item;

    Audio460568_StreamInfoListener(final Audio460568 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void onTrackInfo(final TrackMetadata metadata) {
        // A failure stores the item's uri in lastBadHtml, so it is not asked again.
        if (metadata == TrackMetadata.empty()) {
            this.audio.lastBadHtml = this.item.uri;
        }
        // Runs for failures too, so showTrackInfo also receives the empty metadata.
        this.audio.showTrackInfo(this.item, metadata);
    }
}
