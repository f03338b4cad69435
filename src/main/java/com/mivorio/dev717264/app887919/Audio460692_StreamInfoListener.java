/*
 * Hands each lookup result, paired with the captured AudioItem, to the Audio460692 activity, and
 * first notes the item's uri in lastErrorHtml when the result is the empty metadata.
 */
package com.mivorio.dev717264.app887919;

/**
 * Displays load results for the item captured when this listener was created.
 */
final class Audio460692_StreamInfoListener implements TrackInfoTask.Listener {

    Audio460692_StreamInfoListener(Audio460692 name, AudioItem audioItem) {
        this.outer = name;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // Identity check, so a separate metadata object with blank fields still skips the uri
        // write.
        if (metadata == TrackMetadata.empty()) {
            outer.lastErrorHtml = item.uri;
        }
        outer.showTrackInfo(item, metadata);
    }

    private final Audio460692 outer;
    private final AudioItem item;
}
