/*
 * Passes fetched metadata for one item to the activity's showTrackInfo, first recording the item's
 * uri in lastBadHtml when the result is, by identity, TrackMetadata.empty().
 */
package com.mivorio.dev717264.app887919;

final class AudioItemLoadCallback implements TrackInfoTask.Listener {
    final Audio460812 outer;
    private final AudioItem item;

    AudioItemLoadCallback(Audio460812 activity, AudioItem item) {
        this.outer = activity;
        this.item = item;
    }

    @Override // com.mivorio.dev717264.app887919.TrackInfoTask.Listener
    public final void onTrackInfo(TrackMetadata info) {
        if (info == TrackMetadata.empty()) {
            this.outer.lastBadHtml = this.item.uri;
        }
        this.outer.showTrackInfo(this.item, info);
    }
}
