/*
 * Forwards a track-metadata lookup result for the captured item to the Audio460785 instance in
 * this$0. It keeps the HTML from errors with codes -3 or -1 in lastBadHtml and ignores all other
 * codes.
 */
package com.mivorio.dev717264.app887919;

final class Audio460785$16 implements TrackLoader.ResultListener {

    final Audio460785 this$0;
    final AudioItem val$item;

    Audio460785$16(final Audio460785 activity, final AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.this$0.handleTrackInfo(this.val$item, metadata);
    }

    @Override
    public final void onError(String html, int code) {
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = html;
        }
    }
}
