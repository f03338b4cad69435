package com.mivorio.dev717264.app887919;

/**
 * Forwards metadata loader results for one item to its Audio460799 screen.
 */
final class TrackInfoLoadListener implements TrackMetadataLoader.LoadListener {
    final Audio460799 audio;
    final AudioItem item;
    
    TrackInfoLoadListener(Audio460799 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(TrackMetadata result) {
        // The result is passed through unchanged, with no null check here.
        audio.showTrackInfoOnScreen(item, result);
    }

    @Override
    public final void onError(String message, int errorCode) {
        // Only these error codes keep the message
        if (errorCode == -3 || errorCode == -1) {
            audio.lastErrorMessage = message;
        }
    }
}
