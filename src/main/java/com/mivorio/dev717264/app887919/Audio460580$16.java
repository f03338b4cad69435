/*
 * Receives stream-info results for one AudioItem on behalf of Audio460580: metadata is passed to
 * the owner together with the item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460580$16 implements StreamInfoTask.LoadListener {
    final /* synthetic */ Audio460580 owner;

    final /* synthetic */ AudioItem item;

    Audio460580$16(Audio460580 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(TrackMetadata metadata) {
        Audio460580.access$3100(this.owner, this.item, metadata);
    }

    /**
     * Only error codes -3 and -1 keep the received HTML in lastBadHtml. Other codes are ignored.
     */
    @Override
    public final void onError(String html, int code) {
        // Keep the received content for these error codes
        if (code == -3 || code == -1)
            this.owner.lastBadHtml = html;
    }

}
