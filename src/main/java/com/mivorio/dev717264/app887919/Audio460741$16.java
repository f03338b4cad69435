/*
 * Receives the outcome of a track metadata lookup for one AudioItem: a result opens the track-info
 * dialog on Audio460741, and only error codes -3 and -1 store the returned text in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460741$16 implements TrackLoader.ResultListener {
    final Audio460741 this$0;
    final AudioItem val$a;

    Audio460741$16(final Audio460741 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }

    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.this$0.showTrackInfoDialog(this.val$a, trackMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int n) {
        switch (n) {
            case -3:
            case -1: {
                this.this$0.lastBadHtml = lastBadHtml;
            }
        }
    }
}
