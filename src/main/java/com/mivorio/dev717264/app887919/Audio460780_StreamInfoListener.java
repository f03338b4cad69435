/*
 * Receives the result of a track-info lookup for one captured item and hands it to the owning
 * Audio460780 screen through showTrackInfo. First, a result identical by == to
 * TrackMetadata.empty() writes the item's uri to lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

/* anonymous class */
final class Audio460780_StreamInfoListener implements TrackInfoTask.Listener {
    final /* synthetic */ Audio460780 owner;
    final /* synthetic */ AudioItem item;

    Audio460780_StreamInfoListener(Audio460780 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        // A failed lookup records the item's uri, so it is not asked again.
        if (trackInfo == TrackMetadata.empty()) {
            this.owner.lastBadHtml = this.item.uri;
        }
        // Forwards the loaded metadata together with the item captured when the listener was
        // created.
        this.owner.showTrackInfo(this.item, trackInfo);
    }
}
