/*
 * Listens for a stream-info fetch for one AudioItem. Ready metadata is passed to the activity to
 * display, and for two particular error codes the error message is kept in activity.lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460575$16 implements StreamInfoTask.LoadListener {

    final Audio460575 activity;
    final AudioItem audioItem;

    Audio460575$16(Audio460575 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public void onInfoReady(TrackMetadata metadata) {
        activity.showTrackInfo(audioItem, metadata);
    }

    @Override
    public void onFetchError(String errorMsg, int error) {
        // Every other error code is ignored, so nothing is shown to the user.
        if ((error == -3) || (error == -1)) {
            activity.lastBadHtml = errorMsg;
        }
    }
}
