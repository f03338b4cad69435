/*
 * Hands fetched track info for one item to the owning screen's showTrackInfo. Before that, it
 * stores the item's uri in lastBadHtml when the result is the very object TrackMetadata.empty()
 * returns; the == check compares references, not contents.
 */
package com.mivorio.dev717264.app887919;

final class Audio460577_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460577 owner;
    final AudioItem item;

    Audio460577_StreamInfoListener(Audio460577 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata richInfo) {
        // A failure keeps the item's uri in lastBadHtml, so it is not asked again.
        if (richInfo == TrackMetadata.empty()) {
            this.owner.lastBadHtml = this.item.uri;
        }
        this.owner.showTrackInfo(this.item, richInfo);
    }
}
