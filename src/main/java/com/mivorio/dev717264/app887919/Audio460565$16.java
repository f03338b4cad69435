package com.mivorio.dev717264.app887919;

final class Audio460565$16 implements TrackLoader.ResultListener {
    final Audio460565 audio;
    final AudioItem item;

    Audio460565$16(Audio460565 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoadResult(TrackMetadata metadata) {
        Audio460565.access$3100(this.audio, this.item, metadata);
    }

    @Override
    final public void onLoadError(String url, final int errorType) {
        // Only error types -3 and -1 record the URL. Other types are ignored.
        switch (errorType) {
            case -3 :
            case -1 : audio.lastFailedUrl = url;
                break;
        }
    }
}
