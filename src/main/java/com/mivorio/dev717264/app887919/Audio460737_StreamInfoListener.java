/*
 * Stream-lookup callback for one Audio460737 item. An empty result, detected by reference against
 * TrackMetadata.empty(), records the item's uri before the result is passed on.
 */
package com.mivorio.dev717264.app887919;

class Audio460737_StreamInfoListener
        implements TrackInfoTask.Listener
{
    final Audio460737 activity;
    final AudioItem item;

    @Override
    public void onTrackInfo (TrackMetadata track) {
        // A failure records the item's uri in lastBadHtml, so it is not asked again.
        if (track == TrackMetadata.empty())
            activity.lastBadHtml = item.uri;
        // Every result, empty or not, is passed to showTrackInfo.
        activity.showTrackInfo(item, track);
    }

    Audio460737_StreamInfoListener (Audio460737 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
