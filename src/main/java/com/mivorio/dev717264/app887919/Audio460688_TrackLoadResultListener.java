package com.mivorio.dev717264.app887919;

/**
 * A {@link TrackLoader.ResultListener} implementation which passes the loaded
 * {@link TrackMetadata} to an {@link Audio460688} instance.
 */

final class Audio460688_TrackLoadResultListener implements TrackLoader.ResultListener {
    final Audio460688 activity;
    final AudioItem item;

    Audio460688_TrackLoadResultListener(final Audio460688 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(final String lastHtml, final int errorCode) {
        // Only error codes -3 and -1 keep the HTML on the activity. Other codes have no effect
        // here.
        if (errorCode == -3 || errorCode == -1)
            activity.lastBadHtml = lastHtml;
    }
}
