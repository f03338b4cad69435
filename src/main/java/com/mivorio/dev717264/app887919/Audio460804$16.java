/*
 * Listener handed to a TrackLoader for one AudioItem: a result goes to the outer Audio460804's
 * showTrackMetadata for that item, while errors with code -3 or -1 keep the supplied string in
 * lastBadHtml and other codes are ignored.
 */
package com.mivorio.dev717264.app887919;

final class Audio460804$16 implements TrackLoader.ResultListener {
    final /* synthetic */ Audio460804 this$1;
    final /* synthetic */ AudioItem val$item;

    Audio460804$16(final  Audio460804 this$1, final AudioItem val$item) {
        this.this$1 = this$1;
        this.val$item = val$item;
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.this$1.lastBadHtml = lastBadHtml;
        }
    }

    @Override
    public final void onResult(final TrackMetadata mergeIds) {
        this.this$1.showTrackMetadata(this.val$item, mergeIds);
    }
}
