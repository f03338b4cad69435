/*
 * Track-info callback that remembers the item's URI in lastBadHtml when it gets the empty
 * metadata, then always hands the metadata to showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

final class TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460753 activity;
    final AudioItem item;

    TrackInfoListener(Audio460753 audio460753, AudioItem audioItem) {
        activity = audio460753;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // The comparison is by reference, against the object returned by TrackMetadata.empty().
        if (metadata == TrackMetadata.empty())
            activity.lastBadHtml = item.uri;
        activity.showTrackInfo(item, metadata);
    }
}
