package com.mivorio.dev717264.app887919;

final class Audio460806_StreamInfoListener implements TrackInfoTask.Listener {
    final AudioItem val$item;
    final Audio460806 owner;

    Audio460806_StreamInfoListener(Audio460806 audio, AudioItem audioItem) {
        this.owner = audio;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata result) {
        // A failure records the item's url in lastBadHtml, so it is not asked again.
        if (result == TrackMetadata.empty()) {
            this.owner.lastBadHtml = this.val$item.uri;
        }
        this.owner.showTrackInfo(this.val$item, result);
    }
}
