/*
 * Delivers one item's metadata result to Audio460678.showTrackInfo, noting a failed lookup first.
 */
package com.mivorio.dev717264.app887919;

final class Audio460678_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460678 activity;
    final AudioItem item;

    Audio460678_StreamInfoListener(Audio460678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata value) {
        // A failure stores the item's uri on the activity, so it is not asked again.
        if (value == TrackMetadata.empty())
            this.activity.lastBadHtml = this.item.uri;
        // Runs for every result. The check above uses ==, so only the instance
        // TrackMetadata.empty() returns is recorded.
        this.activity.showTrackInfo(this.item, value);
    }
}
