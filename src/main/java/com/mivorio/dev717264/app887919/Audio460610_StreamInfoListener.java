/*
 * Forwards one item's TrackInfoTask result to Audio460610.showTrackInfo. It first stores the
 * item's uri when the result is the very instance TrackMetadata.empty() returns.
 */
package com.mivorio.dev717264.app887919;

final class Audio460610_StreamInfoListener implements TrackInfoTask.Listener {
    final Audio460610 outer;

    private final AudioItem item;

    Audio460610_StreamInfoListener(Audio460610 audio, AudioItem audioItem) {
        super();
        outer = audio;

        item = audioItem;
    }

    @Override public final void onTrackInfo(TrackMetadata trackInfo) {
        // A failure keeps the item's uri in lastBadHtml, so it is not asked again.
        if (trackInfo == TrackMetadata.empty()) {
            outer.lastBadHtml = item.uri;
        }
        // Runs for every result, after any lastBadHtml update.
        outer.showTrackInfo(item, trackInfo);
    }
}
