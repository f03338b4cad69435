/*
 * Receives a live stream's status lookup for one item on the 460802 screen. It passes the result,
 * which may be the empty marker, to showTrackInfo for display.
 */
package com.mivorio.dev717264.app887919;

final class Audio460802_TrackInfoLoadListener implements TrackInfoTask.Listener {

    final Audio460802 audio;
    final AudioItem item;

    Audio460802_TrackInfoLoadListener(Audio460802 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // A failure records the stream's uri in lastBadHtml, so it is not asked again.
        if (metadata == TrackMetadata.empty()) {
            audio.lastBadHtml = item.uri;
        }
        audio.showTrackInfo(item, metadata);
    }
}
