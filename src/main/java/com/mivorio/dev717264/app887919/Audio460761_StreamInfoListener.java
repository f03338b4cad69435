/*
 * Hands a track info lookup result, with the item fixed at construction, to the activity's
 * showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

/**
 * Listens for stream info on one item; the item is fixed at creation.
 */
final class Audio460761_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460761 activity;
    final AudioItem item;

    Audio460761_StreamInfoListener(Audio460761 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    /**
     * The == test is a reference check, so only the exact instance returned by empty() updates
     * lastBadHtml; showTrackInfo runs in every case.
     */
    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // A failed status page keeps the item's uri in lastBadHtml, so it is not asked again.
        if (metadata == TrackMetadata.empty()) {
            activity.lastBadHtml = item.uri;
        }
        activity.showTrackInfo(item, metadata);
    }
}
