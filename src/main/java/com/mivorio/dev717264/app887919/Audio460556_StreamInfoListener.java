package com.mivorio.dev717264.app887919;

/**
 * Forwards loaded track metadata to Audio460556.
 */
final class Audio460556_StreamInfoListener
    implements TrackInfoTask.Listener
{

    final Audio460556 this$0;
    final AudioItem val$item;

    Audio460556_StreamInfoListener(Audio460556 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // A failed status page keeps the stream's uri in lastBadHtml, so it is not asked again.
        if (trackmetadata == TrackMetadata.empty())
            this$0.lastBadHtml = val$item.uri;
        this$0.showTrackInfo(val$item, trackmetadata);
    }
}
