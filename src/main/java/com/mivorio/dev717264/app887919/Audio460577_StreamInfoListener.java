package com.mivorio.dev717264.app887919;

final class Audio460577_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460577 this$0;
    final AudioItem val$item;

    Audio460577_StreamInfoListener(Audio460577 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata richInfo) {
        // A failure keeps the item's uri in lastBadHtml, so it is not asked again.
        if (richInfo == TrackMetadata.empty()) {
            this.this$0.lastBadHtml = this.val$item.uri;
        }
        this.this$0.showTrackInfo(this.val$item, richInfo);
    }
}
