/*
 * Receives a live stream's status lookup for one item on the 460806 screen. It always forwards the
 * result to showTrackInfo, which builds the stream block and shows dialog 2 on the main thread.
 */
package com.mivorio.dev717264.app887919;

final class Audio460806_StreamInfoListener implements TrackInfoTask.Listener {
    final AudioItem item;
    final Audio460806 owner;

    Audio460806_StreamInfoListener(Audio460806 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata result) {
        // A failure records the item's url in lastBadHtml, so it is not asked again.
        if (result == TrackMetadata.empty()) {
            this.owner.lastBadHtml = this.item.uri;
        }
        this.owner.showTrackInfo(this.item, result);
    }
}
