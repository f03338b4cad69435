package com.mivorio.dev717264.app887919;

final class Audio460806_StreamInfoListener implements TrackInfoTask.Listener {
    final AudioItem val$item;
    final Audio460806 this$0;

    Audio460806_StreamInfoListener(Audio460806 audio460806, AudioItem audioItem) {
        this.this$0 = audio460806;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata result) {
        // A failure records the item's url in lastBadHtml, so it is not asked again.
        if (result == TrackMetadata.empty()) {
            this.this$0.lastBadHtml = this.val$item.uri;
        }
        this.this$0.showTrackInfo(this.val$item, result);
    }
}
