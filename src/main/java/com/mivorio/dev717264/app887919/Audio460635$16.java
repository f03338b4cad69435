/*
 * Passes a track's loaded metadata back to the owning Audio460635 for the captured AudioItem, and
 * on error code -3 or -1 stores the failing track URL in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460635$16
implements TrackLoader.ResultListener {
    final /* synthetic */ Audio460635 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio460635$16(Audio460635 audio460635, AudioItem audioItem) {
        this.this$0 = audio460635;
        this.val$item = audioItem;
    }

    @Override
    public final void onError(String trackUrl, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = trackUrl;
        }
    }

    @Override
    public final void onTrackMetadata(TrackMetadata metadata) {
        this.this$0.showTrackInfo(this.val$item, metadata);
    }
}
