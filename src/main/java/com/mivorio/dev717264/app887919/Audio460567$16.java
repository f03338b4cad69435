/*
 * Passes the TrackLoader outcome for one AudioItem back to the owning Audio460567.
 */
package com.mivorio.dev717264.app887919;

final class Audio460567$16
implements TrackLoader.ResultListener {
    final /* synthetic */ Audio460567 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio460567$16(Audio460567 audio460567, AudioItem audioItem) {
        this.this$0 = audio460567;
        this.val$item = audioItem;
    }

    @Override
    public final void onItemResult(TrackMetadata trackInfo) {
        Audio460567.access$3100(this.this$0, this.val$item, trackInfo);
    }

    @Override
    public final void onItemError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is
        // ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
