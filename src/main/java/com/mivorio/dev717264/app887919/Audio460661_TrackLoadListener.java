/*
 * Track-info listener for Audio460661's stream lookups, created per item by
 * createStreamInfoListener.
 */
package com.mivorio.dev717264.app887919;

final class Audio460661_TrackLoadListener
implements TrackInfoTask.Listener {
    final AudioItem item;
    final Audio460661 audio;

    Audio460661_TrackLoadListener(Audio460661 audio460661, AudioItem audioItem) {
        audio = audio460661;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        // A failure keeps the item's uri in lastBadHtml, so it is not asked again.
        if (trackMetadata == TrackMetadata.empty()) {
            // The == test compares references, so only the exact object TrackMetadata.empty()
            // returns counts as a failure. An equal copy does not.
            this.audio.lastBadHtml = this.item.uri;
        }
        // Hands the result to Audio460661 together with the item this listener was made for.
        this.audio.showTrackInfo(this.item, trackMetadata);
    }
}
