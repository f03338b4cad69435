package com.mivorio.dev717264.app887919;

final class AudioItemResultListener implements TrackLoader.ResultListener
{
    final Audio460716 outer;
    final AudioItem item;

    AudioItemResultListener(Audio460716 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        Audio460716.showTrackInfo(this.outer, this.item, metadata);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message, as lastBadHtml. Other errors are ignored.
        if(code == -3 || code == -1) {
            this.outer.lastBadHtml = message;
        }

    }
}
