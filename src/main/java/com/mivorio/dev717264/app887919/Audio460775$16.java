/*
 * Listener that passes one AudioItem's stream-info load results back to its Audio460775 instance:
 * loaded metadata goes to showTrackInfo with that item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460775$16 implements StreamInfoTask.LoadListener {
    final Audio460775 audio;
    final AudioItem item;

    Audio460775$16(Audio460775 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(TrackMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onResponse(String shoutcastStreamInfo, int shoutcastStatus) {
        // Only status codes -3 and -1 store the raw response text; any other status leaves
        // lastBadHtml as it was.
        if (shoutcastStatus == -3 || shoutcastStatus == -1) {
            audio.lastBadHtml = shoutcastStreamInfo;
        }
    }
}
