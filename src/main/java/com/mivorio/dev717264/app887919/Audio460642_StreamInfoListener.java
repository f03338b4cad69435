/*
 * Handles metadata for one AudioItem by forwarding it to the activity's showTrackInfo. When the
 * result is the TrackMetadata.empty() instance, it first records the item's uri in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

/**
 * Track info callback bound to one activity and one item.
 */
final class Audio460642_StreamInfoListener
    implements TrackInfoTask.Listener
{

    final Audio460642 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo)
    {
        // A failure records the item's uri, so it is not asked again.
        if(trackInfo == TrackMetadata.empty())
            activity.lastBadHtml = item.uri;
        // showTrackInfo is called for every result, including the empty instance.
        activity.showTrackInfo(item, trackInfo);
    }

    /**
     * The constructor is the only place the two final fields are set.
     */
    Audio460642_StreamInfoListener(Audio460642 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
