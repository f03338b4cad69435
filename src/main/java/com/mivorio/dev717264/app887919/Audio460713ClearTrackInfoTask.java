package com.mivorio.dev717264.app887919;

/**
 * Shows the track-info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are blanked.
 */
final class Audio460713ClearTrackInfoTask
implements Runnable
{
    final Audio460713 activity;
    final AudioItem item;

    Audio460713ClearTrackInfoTask(Audio460713 audio460713, AudioItem audioitem)
    {
        super();
        activity = audio460713;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio460713.access$4900(activity);
        Audio460713.access$5100(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio460713.access$4700(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
