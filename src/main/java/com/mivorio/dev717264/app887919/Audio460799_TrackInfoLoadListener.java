/*
 * The failure test uses ==, so only the exact instance from TrackMetadata.empty() counts; any
 * other TrackMetadata, even one with blank fields, is shown without marking the uri.
 */
package com.mivorio.dev717264.app887919;

/**
 * Forwards metadata loader results for one item to its Audio460799 screen.
 */
final class Audio460799_TrackInfoLoadListener implements TrackInfoTask.Listener {
    final Audio460799 audio;
    final AudioItem item;
    
    Audio460799_TrackInfoLoadListener(Audio460799 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackMetadata result) {
        // Only a failure keeps the stream's uri, so it is not asked again.
        if (result == TrackMetadata.empty()) {
            audio.lastBadHtml = item.uri;
        }
        // The result is passed through unchanged, with no null check here.
        audio.showTrackInfo(item, result);
    }
}
