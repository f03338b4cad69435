/*
 * Receives track-loading results for one AudioItem on behalf of an Audio460748 instance. Metadata
 * is passed with the item to Audio460748.access$3100, and the HTML that comes with a status of -3
 * or -1 is kept in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460748$16 implements TrackLoader.ResultListener {
    final AudioItem item;
    final Audio460748 this$0;
    
    Audio460748$16(Audio460748 audio, AudioItem audioItem) {
        this$0 = audio;
        item = audioItem;
    }
    
    @Override
    public final void onTrackMetadata(TrackMetadata meta) {
        Audio460748.access$3100(this$0, item, meta);
    }
    
    @Override
    public final void onStatus(String html, int status) {
        // Any other status code leaves lastBadHtml unchanged.
        if (status == -3 || status == -1) {
            this$0.lastBadHtml = html;
        }
    }
}
