package com.mivorio.dev717264.app887919;

/**
 * Result callback for loading one item's track. Success shows the metadata for that item.
 */
final class Audio460619$16 implements TrackLoader.ResultListener {
    final Audio460619 audio;
    final AudioItem item;

    Audio460619$16(Audio460619 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata track) {
        audio.showTrackInfo(item, track);
    }

    @Override
    public final void onLoadFailed(String html, int error) {
        // Keep the response only for these error codes
        if (error == -3 || error == -1) {
            audio.lastBadHtml = html;
        }
    }
}
