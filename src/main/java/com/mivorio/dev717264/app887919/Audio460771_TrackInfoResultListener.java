/*
 * Passes a loaded result for one item to Audio460771, and on failure stores the HTML on the owner
 * for two result codes only.
 */
package com.mivorio.dev717264.app887919;

final class Audio460771_TrackInfoResultListener implements TrackLoader.ResultListener {
    final Audio460771 owner;
    final AudioItem item;

    Audio460771_TrackInfoResultListener(Audio460771 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo2 trackInfo) {
        // Hands the owner, the item and the loaded info together to Audio460771.access$3100;
        // nothing is kept here.
        Audio460771.access$3100(owner, item, trackInfo);
    }

    @Override
    public final void onLoadResult(String lastBadHtml, int result) {
        // Only results -3 and -1 store the HTML; any other result keeps the previous lastBadHtml.
        if (result == -3 || result == -1) {
            owner.lastBadHtml = lastBadHtml;
        }
    }
}
