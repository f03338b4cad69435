package com.mivorio.dev717264.app887919;

final class Audio460634$16 implements TrackLoader.ResultListener {
    final Audio460634 activity;
    final AudioItem item;

    Audio460634$16(Audio460634 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadata(final TrackMetadata metadata) {
        Audio460634.applyTrackMetadata(activity, item, metadata);
    }

    @Override
    public final void onError(final String msg, final int errorCode) {
        // Only these two error codes record the message; all other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            activity.trackError = msg;
        }
    }
}
