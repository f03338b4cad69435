/*
 * Keeps an Audio460696 and one AudioItem from construction and forwards every lookup result for
 * that item to the activity.
 */
package com.mivorio.dev717264.app887919;

/**
 * Receives the result of a track lookup for an audio item.
 */
final class Audio460696_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460696 audio;
    final AudioItem item;

    Audio460696_StreamInfoListener(Audio460696 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    /**
     * Passes the result on together with the item this lookup was made for. A failed lookup
     * stores the item's uri in lastBadHtml, so it is not asked again.
     */
    @Override
    public final void onTrackInfo(TrackMetadata response) {
        // Reference equality, so only the object empty() returns matches, and a distinct blank
        // metadata instance is forwarded without the uri write.
        if (response == TrackMetadata.empty()) {
            audio.lastBadHtml = item.uri;
        }
        audio.showTrackInfo(item, response);
    }
}
