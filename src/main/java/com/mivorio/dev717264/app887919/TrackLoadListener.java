package com.mivorio.dev717264.app887919;

/**
 * Sends loaded metadata for one track to the activity. It keeps the loader's text only for
 * selected status codes.
 */
final class TrackLoadListener implements TrackInfoTask.Listener {
    final Audio460598 activity;
    final AudioItem track;

    TrackLoadListener(Audio460598 activity, AudioItem track) {
        this.activity = activity;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // A failure keeps the stream's URL, so it is not asked again.
        if (metadata == TrackMetadata.empty()) {
            this.activity.lastHtml = this.track.uri;
        }
        this.activity.showTrackInfo(this.track, metadata);
    }
}
