package com.mivorio.dev717264.app887919;

final class TrackLoadListener
implements TrackMetadataLoader.LoadListener {
    final AudioItem item;
    final Audio460661 audio;

    TrackLoadListener(Audio460661 audio460661, AudioItem audioItem) {
        audio = audio460661;
        item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        // Hands the result to Audio460661 together with the item this listener was made for.
        Audio460661.onTrackMetadataLoaded(this.audio, this.item, trackMetadata);
    }

    @Override
    public final void onLoadError(String response, int errorCode) {
        // Only codes -3 and -1 keep the response in lastBadHtml. Other errors are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.audio.lastBadHtml = response;
        }
    }
}
