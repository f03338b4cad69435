/*
 * Receives the result of a track load for one AudioItem. Metadata goes to Audio460606.access$3100
 * together with the item. On error, only types -3 and -1 keep the returned HTML.
 */
package com.mivorio.dev717264.app887919;

final class Audio460606$16 implements TrackLoader.ResultListener {
    final AudioItem item;
    final Audio460606 audioActivity;
    
    Audio460606$16(Audio460606 audioactivity, AudioItem audioitem) {
        audioActivity = audioactivity;
        item = audioitem;
    }

    @Override
    public final void onError(String html, int exceptionType) {
        // Error types other than -3 and -1 are ignored without any effect.
        if (exceptionType == -3 || exceptionType == -1) {
            audioActivity.lastBadHtml = html;
        }
    }

    @Override
    public final void onResult(TrackMetadata trackMetaData) {
        Audio460606.access$3100(audioActivity, item, trackMetaData);
    }
}
