package com.mivorio.dev717264.app887919;

final class Audio460642$18
    implements Runnable
{

    final Audio460642 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        Audio460642.access$4900(activity);
        Audio460642.access$5100(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoName = "";
        activity.trackInfoDescription = "";
        activity.trackInfoGenre = "";
        activity.trackInfoExtra = "";
        activity.trackInfoSubtitle = item.subtitle;
        Audio460642.access$4700(activity);
        activity.trackInfoShown = true;
        activity.showDialog(2);
    }

    Audio460642$18(Audio460642 audio, AudioItem audioItem)
    {
        activity = audio;
        item = audioItem;
    }
}
