package com.mivorio.dev717264.app887919;

final class Audio460810_StreamInfoListener
    implements TrackInfoTask.Listener
{

    Audio460810_StreamInfoListener(Audio460810 audio460810, AudioItem audioitem1)
    {
        owner = audio460810;
        item = audioitem1;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // A failure keeps the stream's uri on the owner, so it is not asked again.
        if (trackmetadata == TrackMetadata.empty())
            owner.lastBadHtml = item.uri;
        owner.showTrackInfo(item, trackmetadata);
    }

    final Audio460810 owner;
    final AudioItem item;
}
