package com.mivorio.dev717264.app887919;

final class Audio460806$16 implements StreamInfoTask.LoadListener {
    final AudioItem val$item;
    final Audio460806 this$0;

    Audio460806$16(Audio460806 audio460806, AudioItem audioItem) {
        this.this$0 = audio460806;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadata(TrackMetadata result) {
        Audio460806.applyTrackMetadata(this.this$0, this.val$item, result);
    }

    @Override
    public final void onFailure(String url, int code) {
        // Only codes -3 and -1 record the url; other failure codes leave lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            this.this$0.lastBadHtml = url;
        }
    }
}
