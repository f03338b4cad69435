/*
 * Stream-info callback for one Audio460653 item; it always ends by handing the item and result to
 * showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

final class Audio460653_AudioLoadCallback implements TrackInfoTask.Listener {
    private final Audio460653 audio;
    private final AudioItem item;

    Audio460653_AudioLoadCallback(Audio460653 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * A failure keeps the item's uri on audio.lastBadHtml, so it is not asked again.
     */
    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // == compares references, so only the object that TrackMetadata.empty() returns marks the
        // uri.
        if (metadata == TrackMetadata.empty()) {
            audio.lastBadHtml = item.uri;
        }
        this.audio.showTrackInfo(this.item, metadata);
    }
}
