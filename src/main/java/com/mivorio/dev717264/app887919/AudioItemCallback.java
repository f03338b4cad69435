package com.mivorio.dev717264.app887919;

final class AudioItemCallback implements TrackInfoTask.Listener {
    final Audio460790 activity;
    final AudioItem item;
    
    AudioItemCallback(Audio460790 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // A failure records the URL as the last bad one, so it is not asked again.
        if (metadata == TrackMetadata.empty())
            activity.lastBadHtml = item.uri;
        activity.showTrackInfo(item, metadata);
    }
}
