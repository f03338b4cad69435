package com.mivorio.dev717264.app887919;

/**
 * Forwards track metadata to the screen and keeps failure HTML only for some response codes.
 */
final class Audio460570$16 implements TrackLoader.ResultListener {

    final Audio460570 audio;
    final AudioItem item;

    Audio460570$16(Audio460570 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onFailure(String html, int responseCode) {
        // Only codes -3 and -1 keep the HTML. Other failures are ignored here.
        if (responseCode == -3 || responseCode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
