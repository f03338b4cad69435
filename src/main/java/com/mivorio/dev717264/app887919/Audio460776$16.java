package com.mivorio.dev717264.app887919;

/**
 * Listener for a stream info lookup on behalf of one audio item.
 */
final class Audio460776$16 implements StreamInfoTask.LoadListener {
    Audio460776$16(final Audio460776 audio, final AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(final TrackMetadata trackMetadata) {
        this.audio.showTrackInfo(this.item, trackMetadata);
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int code) {
        // Only error codes -3 and -1 keep the bad HTML on the activity; other codes are ignored.
        if (code == -3 || code == -1) {
            this.audio.lastBadHtml = lastBadHtml;
        }
    }
    
    final Audio460776 audio;
    final AudioItem item;
}
