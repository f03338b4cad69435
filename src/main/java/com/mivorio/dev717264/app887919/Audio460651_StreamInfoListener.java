/*
 * Stream-info callback for one Audio460651 item; it forwards to showTrackInfo on every result.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows the track info dialog when metadata loads. On failure, keeps the item's uri, so it is not
 * asked again.
 */
final class Audio460651_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460651 audio;
    final AudioItem item;

    Audio460651_StreamInfoListener(Audio460651 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // == compares references, so only the very object that TrackMetadata.empty() returns
        // counts as a failure.
        if (metadata == TrackMetadata.empty()) {
            audio.lastBadHtml = item.uri;
        }
        audio.showTrackInfo(item, metadata);
    }
}
