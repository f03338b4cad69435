/*
 * Implements TrackLoader.Listener for one item: loaded metadata goes with the item to
 * updateTrackMetadata. An error's html is kept in lastBadHtml only for codes -3 and -1, and any
 * other code is ignored.
 */
package com.mivorio.dev717264.app887919;

final class Audio460667_TrackLoadListener implements TrackLoader.Listener {
    final Audio460667 activity;
    final AudioItem item;

    Audio460667_TrackLoadListener(final Audio460667 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        activity.updateTrackMetadata(this.item, trackMetadata);
    }

    @Override
    public final void onError(final String html, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}
