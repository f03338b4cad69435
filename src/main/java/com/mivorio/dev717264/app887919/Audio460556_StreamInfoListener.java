package com.mivorio.dev717264.app887919;

/**
 * Forwards loaded track metadata to Audio460556.
 */
final class Audio460556_StreamInfoListener
    implements TrackInfoTask.Listener
{

    final Audio460556 owner;
    final AudioItem val$item;

    Audio460556_StreamInfoListener(Audio460556 audio, AudioItem item)
    {
        owner = audio;
        val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // A failed status page keeps the stream's uri in lastBadHtml, so it is not asked again.
        if (trackmetadata == TrackMetadata.empty())
            owner.lastBadHtml = val$item.uri;
        owner.showTrackInfo(val$item, trackmetadata);
    }
}
