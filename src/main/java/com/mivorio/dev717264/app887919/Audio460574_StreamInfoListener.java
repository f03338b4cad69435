/*
 * Handles a stream info lookup. Only the exact object TrackMetadata.empty() returns counts as a
 * failure, since == compares references, and showTrackInfo receives the item and result either
 * way.
 */
package com.mivorio.dev717264.app887919;

final class Audio460574_StreamInfoListener implements TrackInfoTask.Listener
{

    final Audio460574 owner;
    final AudioItem item;

     Audio460574_StreamInfoListener(Audio460574 audio, AudioItem audioitem)
    {
        owner = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackmetadata)
    {
        // A failure keeps the item's uri as lastBadHtml, so it is not asked again.
        if (trackmetadata == TrackMetadata.empty())
        {
            owner.lastBadHtml = item.uri;
        }
        owner.showTrackInfo(item, trackmetadata);
    }
}
