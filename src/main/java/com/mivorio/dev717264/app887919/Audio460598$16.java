package com.mivorio.dev717264.app887919;

/**
 * Sends loaded metadata for one track to the activity. It keeps the loader's text only for
 * selected status codes.
 */
final class TrackLoadListener implements TrackMetadataLoader.ResultListener {
    final Audio460598 activity;
    final AudioItem track;

    TrackLoadListener(Audio460598 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        Audio460598.handleTrackMetadata(this.activity, this.track, metadata);
    }

    @Override
    public final void onLoadStatus(String loaderHtml, int loadStatus) {
        // Only these status codes carry text worth keeping.
        if (loadStatus == -3 || loadStatus == -1) {
            this.activity.lastHtml = loaderHtml;
        }
    }
}
