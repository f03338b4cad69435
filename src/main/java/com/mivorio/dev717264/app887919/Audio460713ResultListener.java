package com.mivorio.dev717264.app887919;

/**
 * Passes track info results for one AudioItem back to the activity.
 */
final class Audio460713ResultListener
implements TrackInfoTask.Listener
{
    final Audio460713 activity;
    final AudioItem item;

    Audio460713ResultListener(Audio460713 audio, AudioItem audioitem)
    {
        super();
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata metadata)
    {
        // A failed load keeps the item's uri in lastBadHtml, so it is not asked again.
        if (metadata == TrackMetadata.empty())
        {
            activity.lastBadHtml = item.uri;
        }
        activity.showTrackInfo(item, metadata);
    }
}
