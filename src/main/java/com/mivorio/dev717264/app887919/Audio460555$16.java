/*
 * Receives the result of loading stream info for one audio item. A loaded track's metadata is
 * passed with the item to the outer Audio460555 instance. Errors with code -1 or -3 store the
 * returned text in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev717264.app887919;

final class Audio460555$16 implements StreamInfoTask.LoadListener
{

    final Audio460555 this$0;
    final AudioItem val$fItem;

    Audio460555$16(Audio460555 audio, AudioItem item)
    {
        this$0 = audio;
        val$fItem = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackmetadata)
    {
        Audio460555.access$3100(this$0, val$fItem, trackmetadata);
    }

    @Override
    public final void onTrackError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        case -3:
        case -1:
            this$0.lastBadHtml = s;
        }
    }
}
