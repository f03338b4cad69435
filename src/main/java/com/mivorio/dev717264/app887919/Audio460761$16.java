package com.mivorio.dev717264.app887919;

/**
 * Listens for stream info on one item; the item is fixed at creation.
 */
final class Audio460761$16 implements StreamInfoTask.LoadListener {
    final Audio460761 activity;
    final AudioItem item;

    Audio460761$16(Audio460761 audio, AudioItem item) {
        this.activity = audio;
        this.item = item;
    }

    @Override
    public final void onStatus(String message, int status) {
        // Only statuses -3 and -1 keep their message; others are ignored.
        if (status == -3 || status == -1) {
            activity.streamMessage = message;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio460761.access$3100(activity, item, metadata);
    }
}
