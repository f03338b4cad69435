/*
 * Forwards one item's track-info result to Audio460782.showTrackInfo. Before that, a result
 * identical by == to TrackMetadata.empty() records the item's uri in lastBadHtml; an equal but
 * distinct object does not.
 */
package com.mivorio.dev717264.app887919;

final class Audio460782_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460782 outer;

    final AudioItem item;

    Audio460782_StreamInfoListener(final Audio460782 activity, final AudioItem audioItem) {
        super();
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo ( final TrackMetadata metadata ) {
        // A failed lookup records the item's uri, so it is not asked again.
        if ( metadata == TrackMetadata.empty () ) {
            this.outer.lastBadHtml = this.item.uri;
        }
        // Hands the loaded metadata to the activity together with the item it was requested for.
        this.outer.showTrackInfo ( this.item, metadata );
    }
}
