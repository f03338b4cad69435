package com.mivorio.dev717264.app887919;

final class Audio460618$16
        implements
            TrackLoader.ResultListener {

    final Audio460618 activity;
    final AudioItem item;

    Audio460618$16(Audio460618 audio, AudioItem audioitem) {
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackmetadata) {
        Audio460618.access$3100(activity, item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 keep their message in trackErrorMessage; every other code is
        // dropped here.
        if (i == -3 || i == -1)
            activity.trackErrorMessage = s;
    }
}
