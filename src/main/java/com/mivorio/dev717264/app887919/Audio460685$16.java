/*
 * Receives StreamInfoTask callbacks for one audio item, keeping the HTML from status codes -3 and
 * -1 on the activity's lastBadHtml and passing loaded metadata with the item to showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

final class Audio460685$16 implements StreamInfoTask.LoadListener {
    final Audio460685 activity;
    final AudioItem audioItem;

    Audio460685$16(Audio460685 audio460685, AudioItem audioItem) {
        this.activity = audio460685;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStatus(String html, int code) {
        if (code == -3 || code == -1) {
            this.activity.lastBadHtml = html;
        }
    }

    @Override
    public final void onLoaded(TrackMetadata trackMetadata) {
        this.activity.showTrackInfo(this.audioItem, trackMetadata);
    }
}
