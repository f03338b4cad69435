package com.mivorio.dev717264.app887919;

/**
 * Listener bound to one AudioItem for a single track load.
 */
final class Audio460683_StreamInfoListener
    implements TrackInfoTask.Listener
{

    final Audio460683 this$0;
    final AudioItem val$item;

    Audio460683_StreamInfoListener(Audio460683 audio, AudioItem item)
    {
        this$0 = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // A failed load keeps the item's uri in lastBadHtml, so it is not asked again.
        if (trackmetadata == TrackMetadata.empty())
        {
            this$0.lastBadHtml = val$item.uri;
        }
        this$0.showTrackInfo(val$item, trackmetadata);
    }
}
