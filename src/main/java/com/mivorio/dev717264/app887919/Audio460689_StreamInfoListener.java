/*
 * Forwards a stream info result for one captured Audio460689 item to showTrackInfo, and records
 * the item's uri first when the result is the empty marker.
 */
package com.mivorio.dev717264.app887919;

/**
 * Holds the activity and item so the async track result can be shown for this item.
 */
final class Audio460689_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460689 outer;
    final AudioItem item;

    Audio460689_StreamInfoListener(Audio460689 audio, AudioItem audio_item) {
        this.outer = audio;
        this.item = audio_item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // A failed load keeps the item's uri in lastBadHtml, so it is not asked again.
        if (metadata == TrackMetadata.empty()) {
            // This is an identity comparison, so only the exact object from TrackMetadata.empty()
            // triggers the store. showTrackInfo runs either way.
            this.outer.lastBadHtml = this.item.uri;
        }
        this.outer.showTrackInfo(this.item, metadata);
    }
}
