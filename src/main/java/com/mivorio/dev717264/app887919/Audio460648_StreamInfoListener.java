/*
 * Passes a stream-info result for one Audio460648 item to showTrackInfo. When the result is the
 * empty metadata, it first records the item's uri in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

/**
 * Listener for one item's stream info, holding the screen and the item it was started for.
 */
final class Audio460648_StreamInfoListener implements TrackInfoTask.Listener {
    final /* synthetic */ Audio460648 audio;
    final /* synthetic */ AudioItem item;

    Audio460648_StreamInfoListener(Audio460648 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        // A failure records the item's uri, so it is not asked again.
        if (trackMetadata == TrackMetadata.empty()) {
            // == compares references, so only the object that TrackMetadata.empty() returns takes
            // this branch.
            this.audio.lastBadHtml = this.item.uri;
        }
        this.audio.showTrackInfo(this.item, trackMetadata);
    }
}
