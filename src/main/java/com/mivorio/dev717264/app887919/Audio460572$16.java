/*
 * Passes a completed track metadata lookup to the activity, together with the item the listener
 * was created for; on error it stores the message in the activity only for status codes -3 and -1.
 */
package com.mivorio.dev717264.app887919;

/**
 * Receives the result of a track metadata lookup.
 */
final class TrackMetadataListener implements TrackMetadataLoader.ResultListener {
    final Audio460572 activity;
    final AudioItem item;

    TrackMetadataListener(final Audio460572 audio460572, final AudioItem item) {
        activity = audio460572;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata metadata) {
        activity.showTrackMetadata(item, metadata);
    }

    @Override
    public final void onError(final String message, final int statusCode) {
        if ((statusCode == -3) ||
            (statusCode == -1)) {
            activity.lastBadHtml = message;
        }
    }
}
