/*
 * Passes track-loader results for one AudioItem to Audio460631: metadata is shown as track info,
 * and only error codes -3 and -1 keep the returned HTML in mLastHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460631$16 implements TrackLoader.ResultListener {
    final Audio460631 outer;

    final AudioItem item;

    Audio460631$16(Audio460631 audio, AudioItem item) {
        this.outer = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        if ((errorCode == -3)
                || (errorCode == -1)) {
            outer.mLastHtml = html;
        }
    }
}
