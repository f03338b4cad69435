/*
 * Handles the track metadata result for one AudioItem, passing loaded metadata to Audio460764 and
 * recording the error message only for error codes -3 and -1.
 */
package com.mivorio.dev717264.app887919;

final class Audio460764$16 implements TrackLoader.ResultListener {
    final Audio460764 audio;
    final AudioItem item;

    Audio460764$16(Audio460764 audio,AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata meta) {
        Audio460764.access$3100(this.audio, this.item, meta);
    }

    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            this.audio.trackInfoError = message;
        }
    }
}
