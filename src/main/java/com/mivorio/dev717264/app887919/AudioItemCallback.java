package com.mivorio.dev717264.app887919;

final class AudioItemCallback implements StreamInfoTask.LoadListener {
    final Audio460790 activity;
    final AudioItem item;
    
    AudioItemCallback(Audio460790 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String url, int errorCode) {
        switch (errorCode) {
        // Only error codes -3 and -1 record the URL as the last bad one. Other codes are ignored.
        case -3:
        case -1:
            activity.lastBadUrl = url;
        }
    }
}
