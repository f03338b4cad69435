/*
 * Handles a stream-info result for one Audio460646 item: on failure it records the item's uri,
 * then it always passes the item and result to showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

/**
 * Forwards results to the activity for the one item it was created with.
 */
final class Audio460646_TrackLoadCallback implements TrackInfoTask.Listener {
    Audio460646_TrackLoadCallback( final Audio460646 activity, final AudioItem item ) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo( TrackMetadata trackMetadata ) {
        // Keep the uri that failed, so it is not asked again
        if (trackMetadata == TrackMetadata.empty()) {
            // == compares references, so only the very object that TrackMetadata.empty() returns
            // counts as a failure.
            outer.lastBadHtml = item.uri;
        }
        outer.showTrackInfo(item, trackMetadata);
    }

    final Audio460646 outer;
    final AudioItem item;
}
