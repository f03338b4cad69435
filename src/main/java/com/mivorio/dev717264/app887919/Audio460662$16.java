/*
 * Receives the result of a stream info load for one audio item and passes it back to the enclosing
 * Audio460662.
 */
package com.mivorio.dev717264.app887919;

final class Audio460662$16 implements StreamInfoTask.LoadListener
{
    final Audio460662 outer;
    final AudioItem item;
    
    Audio460662$16(final Audio460662 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final TrackMetadata trackMetadata) {
        this.outer.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only error codes -3 and -1 keep the returned HTML on the outer object; other codes are
        // ignored.
        if (code == -3 || code == -1) {
            this.outer.lastBadHtml = lastBadHtml;
        }
    }
}
