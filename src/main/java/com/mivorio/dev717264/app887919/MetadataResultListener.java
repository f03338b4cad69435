/*
 * Forwards loaded track metadata to the outer activity's showTrackInfo and keeps the returned HTML
 * for some error codes.
 */
package com.mivorio.dev717264.app887919;

final class MetadataResultListener implements TrackLoader.ResultListener {
    final Audio460641 outer;
    final AudioItem item;

    MetadataResultListener(Audio460641 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        outer.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only codes -3 and -1 store the HTML; every other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            outer.lastBadHtml = html;
        }
    }
}
