package com.mivorio.dev717264.app887919;

/**
 * Holds the activity and item so the async track result can be shown for this item.
 */
final class Audio460689$16 implements TrackLoader.ResultListener {
    final Audio460689 outer;
    final AudioItem item;

    Audio460689$16(Audio460689 audio_460689, AudioItem audio_item) {
        this.outer = audio_460689;
        this.item = audio_item;
    }

    @Override
    public final void onResult(TrackMetadata metadata) {
        this.outer.showTrackInfo(this.item, metadata);
    }

    @Override
    public final void onError(String html, int errorType) {
        // Only error types -3 and -1 keep the HTML; all others are ignored.
        if (errorType == -3 || errorType == -1) {
            this.outer.lastBadHtml = html;
        }
    }
}
