package com.mivorio.dev717264.app887919;

final class TrackInfoListener implements TrackLoader.ResultListener {
    final Audio460753 activity;
    final AudioItem item;

    TrackInfoListener(Audio460753 audio460753, AudioItem audioItem) {
        activity = audio460753;
        item = audioItem;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        activity.handleTrackMetadata(item, metadata);
    }

    @Override
    public final void onError(String response, int code) {
        // Only error codes -3 and -1 keep the response text; any other error code is ignored.
        if (code != -3 && code != -1)
            return;
        activity.lastBadHtml = response;
    }
}
