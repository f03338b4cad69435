/*
 * Receives the result of a track load for one AudioItem on behalf of Audio460647. On success it
 * passes the metadata and item to showTrackInfo. On failure it stores the returned HTML on the
 * activity only for error codes -3 and -1; other failures are ignored.
 */
package com.mivorio.dev717264.app887919;

final class Audio460647$16 implements TrackLoader.ResultListener {
    final com.mivorio.dev717264.app887919.Audio460647 this$0;
    final com.mivorio.dev717264.app887919.AudioItem val$item;
    
    Audio460647$16(final com.mivorio.dev717264.app887919.Audio460647 this$0, final com.mivorio.dev717264.app887919.AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onResult(final TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }
    
    @Override
    public final void onFailure(final String lastBadHtml, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
