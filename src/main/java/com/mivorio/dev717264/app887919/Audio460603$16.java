/*
 * Receives the metadata result for one AudioItem and passes it to the activity to update that
 * item's metadata and track info; on certain errors it keeps the error message.
 */
package com.mivorio.dev717264.app887919;

final class Audio460603$16 implements TrackLoader.ResultListener {
    final Audio460603 audio;
    final AudioItem item;

    @Override
    public void onResult(TrackMetadata result) {
        audio.updateMetadataAndTrackInfo(item, result);
    }

    @Override
    public void onError(String message, int statusCode) {
        // Only status codes -3 and -1 store the message in lastBadHtml; other errors are ignored.
        if (statusCode == -3 || statusCode == -1)
            audio.lastBadHtml = message;
    }

    Audio460603$16(final Audio460603 this$0, AudioItem audioitem) {
        super();
        audio = this$0;
        item = audioitem;
    }
}
