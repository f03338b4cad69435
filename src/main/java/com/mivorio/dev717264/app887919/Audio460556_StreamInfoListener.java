/*
 * Stream-info callback for one item. If the result is the very instance TrackMetadata.empty()
 * returns, the item's uri goes into owner.lastBadHtml. The metadata is then shown either way.
 */
package com.mivorio.dev717264.app887919;

/**
 * Forwards loaded track metadata to Audio460556.
 */
final class Audio460556_StreamInfoListener
    implements TrackInfoTask.Listener
{

    final Audio460556 owner;
    final AudioItem item;

    Audio460556_StreamInfoListener(Audio460556 audio, AudioItem item)
    {
        owner = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // A failed status page keeps the stream's uri in lastBadHtml, so it is not asked again.
        if (trackmetadata == TrackMetadata.empty())
            owner.lastBadHtml = item.uri;
        // This runs for the empty result too, so showTrackInfo decides how to present a failure.
        owner.showTrackInfo(item, trackmetadata);
    }
}
