package com.mivorio.dev717264.app887919;

/**
 * Track info callback bound to one activity and one item.
 */
final class Audio460642$16
    implements TrackInfoFetcher.ResultListener
{

    final Audio460642 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        Audio460642.access$3100(activity, item, trackInfo);
    }

    @Override
    public final void onStatus(String message, int status)
    {
        // Only statuses -3 and -1 record the message; all other statuses are ignored.
        if(status == -3 || status == -1)
            activity.trackInfoError = message;
    }

    Audio460642$16(Audio460642 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
