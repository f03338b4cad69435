/*
 * Forwards one item's TrackInfoTask result to Audio460619.showTrackInfo. The failure test compares
 * references, so it matches only the exact TrackMetadata.empty() instance.
 */
package com.mivorio.dev717264.app887919;

/**
 * Result callback for loading one item's track. Success shows the metadata for that item.
 */
final class Audio460619_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460619 audio;
    final AudioItem item;

    Audio460619_StreamInfoListener(Audio460619 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata track) {
        // Keep the failing URL, so the same stream is not asked again
        if (track == TrackMetadata.empty()) {
            audio.lastBadHtml = item.uri;
        }
        // Reached for failures too, once lastBadHtml holds the item's uri.
        audio.showTrackInfo(item, track);
    }
}
