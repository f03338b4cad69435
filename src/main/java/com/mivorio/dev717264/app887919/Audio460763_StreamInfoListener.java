/*
 * Receives the outcome of a track info lookup for the item fixed at construction and forwards both
 * to the activity's showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

/**
 * Passes stream metadata for one item back to the activity.
 */
final class Audio460763_StreamInfoListener implements TrackInfoTask.Listener {
    private final AudioItem item;
    private final Audio460763 audio;

    Audio460763_StreamInfoListener(com.mivorio.dev717264.app887919.Audio460763 audio, com.mivorio.dev717264.app887919.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /**
     * The empty() test compares references, so only that exact instance updates lastBadHtml;
     * showTrackInfo is called whatever the result, including null.
     */
    @Override
    public final void onTrackInfo(com.mivorio.dev717264.app887919.TrackMetadata metadata) {
        // A failed status page records the item's uri, so it is not asked again.
        if (metadata == com.mivorio.dev717264.app887919.TrackMetadata.empty()) {
            audio.lastBadHtml = item.uri;
        }
        audio.showTrackInfo(item, metadata);
    }
}
