package com.mivorio.dev717264.app887919;

final class AudioItemResultListener implements TrackInfoTask.Listener
{
    final Audio460716 outer;
    final AudioItem item;

    AudioItemResultListener(Audio460716 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // A failure keeps the item's uri, as lastBadHtml, so it is not asked again.
        if(metadata == TrackMetadata.empty()) {
            this.outer.lastBadHtml = this.item.uri;
        }
        this.outer.showTrackInfo(this.item, metadata);
    }
}
