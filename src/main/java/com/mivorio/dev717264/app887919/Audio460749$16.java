package com.mivorio.dev717264.app887919;

final class Audio460749$16 implements TrackMetadataRetriever.ResultListener {
    final AudioItem item;
    final Audio460749 audio;

    Audio460749$16(Audio460749 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onError(String errorMessage, int status) {
        // Only statuses -3 and -1 keep the message; any other status leaves metadataErrorMessage
        // unchanged.
        if (status == -3 || status == -1) {
            this.audio.metadataErrorMessage = errorMessage;
        }
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        Audio460749.access$3100(this.audio, this.item, metadata);
    }
}
