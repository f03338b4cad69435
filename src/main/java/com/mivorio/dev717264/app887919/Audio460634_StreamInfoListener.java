/*
 * Relays one AudioItem's metadata result to Audio460634.showTrackInfo, storing the item's uri in
 * lastBadHtml first when the result is TrackMetadata.empty().
 */
package com.mivorio.dev717264.app887919;

final class Audio460634_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460634 activity;
    final AudioItem item;

    Audio460634_StreamInfoListener(Audio460634 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata metadata) {
        // A failure records the item's uri, so it is not asked again.
        if (metadata == TrackMetadata.empty()) {
            activity.lastBadHtml = item.uri;
        }
        // Runs for every result, so showTrackInfo also receives the empty value.
        activity.showTrackInfo(item, metadata);
    }
}
