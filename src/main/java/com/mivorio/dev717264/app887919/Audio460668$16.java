/*
 * Reports stream info: on success, shows the metadata for the held item; on error codes -3 or -1,
 * keeps the returned HTML in audio.lastBadHtml, and it ignores other codes.
 */
package com.mivorio.dev717264.app887919;

final class Audio460668$16 implements StreamInfoTask.LoadListener {
    final Audio460668 audio;
    final AudioItem item;

    Audio460668$16(Audio460668 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorcode) {
        if (errorcode == -3 || errorcode == -1) {
            audio.lastBadHtml = html;
        }
    }
}
