/*
 * Callback for one item's lookup on Audio460784. An == match with TrackMetadata.empty() is the
 * only case that writes lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

/**
 * Sends loaded stream metadata to the screen for this item. Load errors are otherwise ignored.
 */
final class Audio460784_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460784 audio;
    final AudioItem item;
    Audio460784_StreamInfoListener(Audio460784 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackMetadata trackMetadata) {
        // A failed load keeps the item's uri in lastBadHtml.
        if (trackMetadata == TrackMetadata.empty()) {
            audio.lastBadHtml = item.uri;
        }
        // showTrackInfo is called in every case, including the empty result.
        audio.showTrackInfo(item, trackMetadata);
    }
}
