package com.mivorio.dev717264.app887919;

final class Audio460610$16 implements TrackLoader.ResultListener {
    final Audio460610 outer;

    private final AudioItem item;

    Audio460610$16(Audio460610 audio460610, AudioItem audioItem) {
        super();
        outer = audio460610;

        item = audioItem;
    }

    @Override public final void onTrackLoaded(TrackMetadata trackInfo) {
        Audio460610.showTrackInfo(outer, item, trackInfo);
    }

    @Override
    public final void onLoadError(String contents, int errorCode) {
        // Only error codes -3 and -1 keep the returned contents in lastBad7Html; other errors are
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBad7Html = contents;
        }
    }
}
