package com.mivorio.dev717264.app887919;

/**
 * Passes TrackLoader results for one AudioItem back to the activity.
 */
final class Audio460713ResultListener
implements TrackLoader.ResultListener
{
    final Audio460713 activity;
    final AudioItem item;

    Audio460713ResultListener(Audio460713 audio460713, AudioItem audioitem)
    {
        super();
        activity = audio460713;
        item = audioitem;
    }

    @Override
    public final void onResult(TrackMetadata metadata)
    {
        Audio460713.access$3100(activity, item, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the text in lastBadHtml; other codes are ignored.
        if (i == -3 || i == -1)
        {
            activity.lastBadHtml = s;
        }
    }
}
