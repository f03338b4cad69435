package com.mivorio.dev717264.app887919;

/**
 * Forwards results to the activity for the one item it was created with.
 */
final class TrackLoadCallback implements TrackLoader.ResultListener {
    TrackLoadCallback( final Audio460646 activity, final AudioItem item ) {
        this.outer = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded( TrackMetadata trackMetadata ) {
        outer.showTrackInfo(item, trackMetadata);
    }

    @Override
    public final void onError( final String html, final int trackIndex) {
        // Keep the HTML that failed for these result codes
        if (trackIndex == -3 ||
                trackIndex == -1) {
            // Other codes leave lastBadHtml as it was; trackIndex carries the result code here.
            outer.lastBadHtml = html;
        }
    }

    final Audio460646 outer;
    final AudioItem item;
}
