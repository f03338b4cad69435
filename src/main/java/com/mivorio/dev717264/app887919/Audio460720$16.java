package com.mivorio.dev717264.app887919;

/**
 * Receives track metadata or an error for one audio item.
 */
final class Audio460720$16 implements TrackLoader.ResultListener {
    final Audio460720 audio;
    final AudioItem item;

    Audio460720$16(Audio460720 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onInfoReady(TrackMetadata metadata) {
        Audio460720.access$3100(audio, item, metadata);
    }

    @Override
    public final void onErrorMessage(String message, int errorCode) {
        // Only codes -3 and -1 keep the message. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            audio.trackInfoError = message;
        }
    }
}
