package com.mivorio.dev717264.app887919;

/**
 * Forwards loaded track metadata to Audio460556.
 */
final class Audio460556$16
    implements StreamInfoTask.LoadListener
{

    final Audio460556 this$0;
    final AudioItem val$item;

    Audio460556$16(Audio460556 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackLoaded(TrackMetadata trackmetadata)
    {
        Audio460556.access$3100(this$0, val$item, trackmetadata);
    }

    @Override
    public final void onTrackError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        // Only codes -3 and -1 keep the error text in lastBadHtml; other codes are ignored.
        case -3:
        case -1:
            this$0.lastBadHtml = s;
        }
    }
}
