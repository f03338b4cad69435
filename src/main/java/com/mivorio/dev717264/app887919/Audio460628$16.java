/*
 * Passes the result of a stream track-info request to the activity: success shows the metadata for
 * the item, and a failure with code -3 or -1 keeps the cause text in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

/* Callback for stream track info requests. */
final class Audio460628$16 implements StreamInfoTask.LoadListener {
    final Audio460628 activity;
    final AudioItem item;


    Audio460628$16(Audio460628 pActivity, AudioItem pItem) {
        activity = pActivity;
        item = pItem;
    }

    @Override
    public void onPlaylistResult(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public void
    onFailure(String cause, int code) {
        if (code == -3 ||
                code == -1) {
            activity.lastBadHtml = cause;
        }
    }
}
