/*
 * Receives the track-loading outcome for one AudioItem: metadata goes to Audio460730 together with
 * that item, and some error HTML is kept on the activity.
 */
package com.mivorio.dev717264.app887919;

final class Audio460730$16 implements TrackLoader.ResultListener {
    final Audio460730 this$0;
    final AudioItem val$item;
    
    Audio460730$16(Audio460730 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onResult(TrackMetadata trackmetadata)
    {
        Audio460730.access$3100(this$0, val$item, trackmetadata);
    }

    @Override
    public final void onError(String html, int code)
    {
        // Only codes -3 and -1 store the HTML in lastBadHtml; any other code leaves the earlier
        // value in place.
        if (code == -3 || code == -1)
            this$0.lastBadHtml = html;
    }

}
