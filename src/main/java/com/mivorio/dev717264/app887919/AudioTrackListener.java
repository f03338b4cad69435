package com.mivorio.dev717264.app887919;

/**
 * Passes loaded metadata for one item to the player. Errors are not shown to the user here.
 */
final class AudioTrackListener implements TrackMetadataLoader.LoadListener {
    final Audio460715 audio;
    final AudioItem item;

    AudioTrackListener(final Audio460715 bookPlayer, final AudioItem item) {
        this.audio = bookPlayer;
        this.item = item;
    }

    @Override
    public final void onLoaded(final TrackMetadata info) {
    	audio.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String message, final int code) {
        // Only the error codes -3 and -1 keep their message
        if (code == -3 || code == -1) {
            audio.lastBadHtml = message;
        }
    }
}
