package com.mivorio.dev717264.app887919;

final class TrackInfoLoadListener implements StreamInfoTask.LoadListener {

    final Audio460802 audio;
    final AudioItem item;

    TrackInfoLoadListener(Audio460802 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        Audio460802.onTrackMetadataLoaded(audio, item, metadata);
    }

    @Override
    public final void onError(String error, int responseCode) {
        // Only codes -3 and -1 are recorded. Any other error code leaves streamError unchanged and
        // nothing is shown.
        if (responseCode == -3
            || responseCode == -1) {
            audio.streamError = error;
        }
    }
}
