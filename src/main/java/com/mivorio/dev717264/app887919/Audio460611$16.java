/*
 * Metadata listener tied to one item: on success it hands the item and its metadata to
 * showTrackInfo; on error it keeps the html only for error codes -3 and -1.
 */
package com.mivorio.dev717264.app887919;

final class Audio460611$16 implements TrackMetadataFetcher.LoadListener {
    final Audio460611 this$0;
    final AudioItem val$item;

    Audio460611$16(Audio460611 audio460611, AudioItem audioItem) {
        this.this$0 = audio460611;
        this.val$item = audioItem;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata) {
        this.this$0.showTrackInfo(this.val$item, trackMetadata);
    }

    @Override
    public final void onError(String html, int error) {
        if (error == -3 || error == -1) {
            this.this$0.lastErrorHtml = html;
        }
    }
}
