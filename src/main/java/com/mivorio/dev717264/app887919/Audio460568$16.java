package com.mivorio.dev717264.app887919;

final class Audio460568$16 implements TrackLoader.ResultListener {
    final Audio460568 audio;
    final AudioItem item;

    Audio460568$16(final Audio460568 audio, final AudioItem item) {
        super();
        this.audio = audio;
        this.item = item;

    }

    @Override
    public final void onTrackMetadata(final TrackMetadata metadata) {
        Audio460568.access$3100(this.audio, this.item, metadata);
    }

    @Override
    public final void onError(final String lastBadHtml, final int n) {
        // Only codes -3 and -1 store the HTML in lastBadHtml. All other codes are ignored.
        if (n == -3 || n == -1) {
            this.audio.lastBadHtml = lastBadHtml;
        }
    }
}
