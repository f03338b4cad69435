package com.mivorio.dev717264.app887919;

final class Audio460642$17
    implements StreamInfoListener
{

    final Audio460642 activity;
    final AudioItem item;

    /**
     * Dialog 3 is removed before dialog 2 is shown.
     */
    @Override
    public final void onStreamInfo(StreamInfo result)
    {
        activity.removeDialog(3);
        Audio460642.access$4900(activity);
        activity.trackInfoTitle = item.title;
        // A null result blanks the fields, so values from an earlier track are not shown.
        if(result != null)
        {
            activity.trackInfoName = result.name;
            activity.trackInfoDescription = result.description;
            activity.trackInfoGenre = result.genre;
        } else
        {
            activity.trackInfoName = "";
            activity.trackInfoDescription = "";
            activity.trackInfoGenre = "";
        }
        // Extra is always blanked, whether or not a result arrived.
        activity.trackInfoExtra = "";
        activity.trackInfoSubtitle = item.subtitle;
        Audio460642.access$4700(activity);
        activity.trackInfoShown = true;
        Audio460642.access$5100(activity);
        activity.showDialog(2);
    }

    Audio460642$17(Audio460642 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
