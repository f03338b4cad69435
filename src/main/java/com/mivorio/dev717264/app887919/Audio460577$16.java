package com.mivorio.dev717264.app887919;

final class Audio460577$16 implements MetadataDownloader.ResultListener {
    final Audio460577 this$0;
    final AudioItem val$item;

    Audio460577$16(Audio460577 this$0, AudioItem audioItem) {
        this.this$0 = this$0;
        this.val$item = audioItem;
    }

    @Override
    public final void onDownloadResult(TrackMetadata richInfo) {
        Audio460577.access$3100(this.this$0, this.val$item, richInfo);
    }

    @Override
    public final void onDownloadError(String text, int info) {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Other codes leave the previous
        // value.
        if (info == -3 || info == -1) {
            this.this$0.lastBadHtml = text;
        }
    }
}
