package com.mivorio.dev717264.app887919;

final class Audio460673$16 implements StreamInfoTask.LoadListener {
    final Audio460673 audio;
    final AudioItem item;

    Audio460673$16(Audio460673 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        if ((code == -3) || (code == -1))
            audio.lastBadHtml = message;
    }
}
