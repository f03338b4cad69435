package com.mivorio.dev717264.app887919;

/**
 * Sends loaded stream metadata to the screen for this item. Load errors are otherwise ignored.
 */
final class Audio460784$16 implements StreamInfoTask.LoadListener {
    final Audio460784 audio;
    final AudioItem item;
    Audio460784$16(Audio460784 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        audio.setBackgroundMetadata(item, trackMetadata);
    }
    @Override
    public final void onLoadError(String html, int errorCode) {
        // Only codes -3 and -1 keep the returned HTML in lastBadHtml.
        if (errorCode == -3 || errorCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
