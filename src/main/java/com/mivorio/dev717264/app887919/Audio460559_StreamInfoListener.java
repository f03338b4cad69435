/*
 * Stream-info callback for one Audio460559 item. The check is by reference, so only the exact
 * instance TrackMetadata.empty() returns counts as a failure, not an equal copy. The result is
 * passed on in every case.
 */
package com.mivorio.dev717264.app887919;

/**
 * Receives the status page's result for one audio item.
 */
final class Audio460559_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460559 owner;
    final AudioItem item;
    
    Audio460559_StreamInfoListener(final Audio460559 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackMetadata) {
        // A failure keeps the stream's uri, so it is not asked again.
        if (trackMetadata == TrackMetadata.empty()) {
            this.owner.lastBadHtml = this.item.uri;
        }
        // This also runs after a failure, so showTrackInfo receives the empty metadata.
        this.owner.showTrackInfo(this.item, trackMetadata);
    }
}
