package com.mivorio.dev717264.app887919;

/**
 * Listener bound to one AudioItem for a single track load.
 */
final class Audio460683$16
    implements TrackLoader.ResultListener
{

    final Audio460683 this$0;
    final AudioItem val$item;

    Audio460683$16(Audio460683 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackmetadata)
    {
        Audio460683.access$3100(this$0, val$item, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml. Other codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }
}
