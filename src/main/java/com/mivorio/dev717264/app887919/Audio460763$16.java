package com.mivorio.dev717264.app887919;

/**
 * Passes stream metadata for one item back to the activity.
 */
final class Audio460763$16 implements StreamInfoTask.LoadListener {
    private final AudioItem item;
    private final Audio460763 audio;

    Audio460763$16(com.mivorio.dev717264.app887919.Audio460763 audio, com.mivorio.dev717264.app887919.AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackMetadata(com.mivorio.dev717264.app887919.TrackMetadata metadata) {
        audio.applyTrackMetadata(item, metadata);
    }

    @Override
    public final void onError(java.lang.String message, int status) {
        // Only statuses -3 and -1 record the message; other statuses are ignored.
        if (status == -3 || status == -1) {
            audio.lastErrorMessage = message;
        }
    }
}
