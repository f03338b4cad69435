/*
 * Hands a stream info result for one captured Audio460686 item to showTrackInfo, and first records
 * the item's uri when the result is the empty marker.
 */
package com.mivorio.dev717264.app887919;

/**
 * Passes a result for the captured item on to showTrackInfo.
 */
final class Audio460686_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460686 owner;
    final AudioItem item;
    
    Audio460686_StreamInfoListener(final Audio460686 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackMetadata) {
        // A failed load records the item's uri in lastBadHtml, so it is not asked again.
        if (trackMetadata == TrackMetadata.empty()) {
            // The check compares object identity, so the uri is stored only when the result is the
            // very object TrackMetadata.empty() returns.
            this.owner.lastBadHtml = this.item.uri;
        }
        this.owner.showTrackInfo(this.item, trackMetadata);
    }
}
