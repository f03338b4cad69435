package com.mivorio.dev717264.app887919;

final class Audio460678$16 implements TrackLoader.ResultListener {
    final Audio460678 activity;
    final AudioItem item;

    Audio460678$16(Audio460678 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata value) {
        Audio460678.access$3100(this.activity, this.item, value);
    }

    @Override
    public final void onError(String msg, int err) {
        // Only error codes -3 and -1 store the message on the activity; other errors are dropped.
        if ((err == -3) || (err == -1))
            this.activity.errorMessage = msg;
    }
}
