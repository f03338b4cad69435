/*
 * Delivers a track info lookup result for the item captured at construction to the activity's
 * showTrackInfo, marking lastBadHtml first when the result is the empty() instance.
 */
package com.mivorio.dev717264.app887919;

/**
 * Listener for a stream info lookup on behalf of one audio item.
 */
final class Audio460776_StreamInfoListener implements TrackInfoTask.Listener {
    Audio460776_StreamInfoListener(final Audio460776 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * The check uses ==, so only that exact instance counts; null is forwarded unchanged.
     */
    @Override
    public final void onTrackInfo(final TrackMetadata trackMetadata) {
        // A failed status page keeps the item's uri as lastBadHtml on the activity, so it is not
        // asked again.
        if (trackMetadata == TrackMetadata.empty()) {
            this.audio.lastBadHtml = this.item.uri;
        }
        this.audio.showTrackInfo(this.item, trackMetadata);
    }
    
    final Audio460776 audio;
    final AudioItem item;
}
