/*
 * Passes the result of a stream info lookup for one captured Audio460683 item on to the activity's
 * showTrackInfo, after recording an empty result in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

/**
 * Listener bound to one AudioItem for a single track load.
 */
final class Audio460683_StreamInfoListener
    implements TrackInfoTask.Listener
{

    final Audio460683 owner;
    final AudioItem item;

    Audio460683_StreamInfoListener(Audio460683 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // A failed load keeps the item's uri in lastBadHtml, so it is not asked again.
        if (trackmetadata == TrackMetadata.empty())
        {
            // This is an identity comparison, so only the exact object returned by
            // TrackMetadata.empty() counts here. showTrackInfo still runs for that result.
            owner.lastBadHtml = item.uri;
        }
        owner.showTrackInfo(item, trackmetadata);
    }
}
