package com.mivorio.dev717264.app887919;

/**
 * Passes a result for the captured item on to showTrackInfo.
 */
final class Audio460686_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460686 this$0;
    final AudioItem val$item;
    
    Audio460686_StreamInfoListener(final Audio460686 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackMetadata) {
        // A failed load records the item's uri in lastBadHtml, so it is not asked again.
        if (trackMetadata == TrackMetadata.empty()) {
            this.this$0.lastBadHtml = this.val$item.uri;
        }
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }
}
