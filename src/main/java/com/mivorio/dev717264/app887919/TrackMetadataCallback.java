package com.mivorio.dev717264.app887919;

/**
 * Passes the result of a metadata lookup for one item back to the activity.
 */
final class TrackMetadataCallback implements TrackInfoTask.Listener {
    final Audio460757 activity;
    final AudioItem item;

    TrackMetadataCallback(Audio460757 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata result) {
    	// A failed lookup keeps the item's uri in lastBadHtml, so it is not asked again.
    	if (result == TrackMetadata.empty())
    		activity.lastBadHtml = item.uri;
    	activity.showTrackInfo(item, result);
    }
}
