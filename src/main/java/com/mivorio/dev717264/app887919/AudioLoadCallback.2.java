package com.mivorio.dev717264.app887919;

final class AudioLoadCallback implements TrackMetadataDownloader.ResultListener {
    private final Audio460653 audio;
    private final AudioItem item;

    AudioLoadCallback(Audio460653 audio460653, AudioItem audioItem) {
        this.audio = audio460653;
        this.item = audioItem;
    }

    @Override
    public final void onTrackDownloaded(TrackMetadata metadata) {
        Audio460653.showTrackInfo(this.audio, this.item, metadata);
    }

    /**
     * Only trackId values -3 and -1 keep the returned html on audio.lastBadHtml. Every other value
     * is ignored.
     */
    @Override
    public final void onDownloadError(String html, int trackId) {
        switch (trackId) {
            case -3:
            case -1:
                audio.lastBadHtml = html;
                return;
            default:
                return;
        }
    }
}
