package com.mivorio.dev717264.app887919;

final class Audio460634$16 implements TrackInfoTask.Listener {
    final Audio460634 activity;
    final AudioItem item;

    Audio460634$16(Audio460634 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata metadata) {
        // A failure records the item's uri, so it is not asked again.
        if (metadata == TrackMetadata.empty()) {
            activity.lastBadHtml = item.uri;
        }
        activity.showTrackInfo(item, metadata);
    }
}
