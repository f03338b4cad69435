/*
 * Receives a live stream's status lookup for one item on the 460810 screen. It always hands the
 * result, empty or not, to showTrackInfo for display.
 */
package com.mivorio.dev717264.app887919;

final class Audio460810_StreamInfoListener
    implements TrackInfoTask.Listener
{

    Audio460810_StreamInfoListener(Audio460810 audio, AudioItem audioItem)
    {
        owner = audio;
        item = audioItem;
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
