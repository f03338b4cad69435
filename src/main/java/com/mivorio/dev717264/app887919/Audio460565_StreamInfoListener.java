/*
 * Stream-info callback for one Audio460565 item. It compares by reference with
 * TrackMetadata.empty(), so only that exact instance counts as a failure. Every result, empty or
 * not, is then shown.
 */
package com.mivorio.dev717264.app887919;

final class Audio460565_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460565 audio;
    final AudioItem item;

    Audio460565_StreamInfoListener(Audio460565 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // A failure records the item's URL in lastBadHtml, so it is not asked again.
        if (metadata == TrackMetadata.empty()) {
            audio.lastBadHtml = this.item.uri;
        }
        // This also runs for the empty result, so showTrackInfo handles the failed case too.
        this.audio.showTrackInfo(this.item, metadata);
    }
}
