/*
 * Receives the outcome of a track metadata fetch for one AudioItem on behalf of Audio460750. A
 * result goes to showTrackInfo with that item. A failure stores its string in lastBadHtml only for
 * codes -3 and -1, and other codes are ignored.
 */
package com.mivorio.dev717264.app887919;

final class Audio460750$16 implements TrackMetadataFetcher.ResultListener {
    Audio460750$16(Audio460750 os, AudioItem audioItem1) {
        outer = os;
        audioItem = audioItem1;
    }

    @Override
    public final void onFailure(String s, int i) {
        if (i == -3 || i == -1)
            outer.lastBadHtml = s;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata) {
        outer.showTrackInfo(audioItem, trackmetadata);
    }

    final Audio460750 outer;
    final AudioItem audioItem;
}
