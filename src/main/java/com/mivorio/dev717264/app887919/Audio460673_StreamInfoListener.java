/*
 * Sends one item's metadata result to Audio460673.showTrackInfo, first storing the item's uri in
 * lastBadHtml on failure.
 */
package com.mivorio.dev717264.app887919;

final class Audio460673_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460673 audio;
    final AudioItem item;

    Audio460673_StreamInfoListener(Audio460673 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // A reference test: only the instance TrackMetadata.empty() returns counts as a failure.
        if (metadata == TrackMetadata.empty())
            audio.lastBadHtml = item.uri;
        audio.showTrackInfo(item, metadata);
    }
}
