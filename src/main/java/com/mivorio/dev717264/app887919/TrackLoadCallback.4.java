/*
 * Passes loaded stream metadata for one audio item back to the activity, and on error codes -3 or
 * -1 keeps the returned HTML in the activity.
 */
package com.mivorio.dev717264.app887919;

final class TrackLoadCallback implements StreamInfoTask.LoadListener {

    final Audio460783 activity;
    final AudioItem item;

    TrackLoadCallback(Audio460783 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onLoaded(TrackMetadata metadata) {
        activity.trackLoaded(item, metadata);
    }

    @Override
    public void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}
