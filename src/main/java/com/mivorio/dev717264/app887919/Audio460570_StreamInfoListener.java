/*
 * Handles a stream info lookup. When the result is the very object TrackMetadata.empty() returns,
 * compared by reference, the item's uri is stored in lastBadHtml. The result then goes to
 * showTrackInfo in every case.
 */
package com.mivorio.dev717264.app887919;

/**
 * Forwards track metadata to the screen and keeps failure HTML only for some response codes.
 */
final class Audio460570_StreamInfoListener implements TrackInfoTask.Listener {

    final Audio460570 audio;
    final AudioItem item;

    Audio460570_StreamInfoListener(Audio460570 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata) {
        // A failure keeps the stream's URL, so it is not asked again.
        if (metadata == TrackMetadata.empty()) {
            audio.lastBadHtml = item.uri;
        }
        audio.showTrackInfo(item, metadata);
    }
}
