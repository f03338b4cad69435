package com.mivorio.dev717264.app887919;

/**
 * Displays load results for the item captured when this listener was created.
 */
final class Audio460692$16 implements StreamInfoTask.LoadListener {

    Audio460692$16(Audio460692 name, AudioItem audioItem) {
        this.outer = name;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String messageHtml, int responseCode) {
        // only these error codes keep their message for display
        if (responseCode == -3 || responseCode == -1) {
            outer.lastErrorHtml = messageHtml;
        }
    }

    private final Audio460692 outer;
    private final AudioItem item;
}
