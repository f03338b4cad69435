package com.mivorio.dev717264.app887919;

/**
 * Shows the track info dialog when metadata loads. On error, keeps the HTML only for codes -3 and
 * -1.
 */
final class Audio460651$16 implements TrackMetadataLoader.LoadListener {
    final Audio460651 audio;
    final AudioItem item;

    Audio460651$16(Audio460651 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        audio.showTrackInfoDialog(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            audio.lastErrorHtml = html;
        }
    }
}
