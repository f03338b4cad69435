/*
 * Runnable that shows track-info dialog 2 for one AudioItem after removing dialog 3, filling in
 * only the item's title and description and blanking artist, album, year and shoutcast.
 */
package com.mivorio.dev717264.app887919;

final class Audio460713ClearTrackInfoTask
implements Runnable
{
    final Audio460713 activity;
    final AudioItem item;

    Audio460713ClearTrackInfoTask(Audio460713 audio, AudioItem audioitem)
    {
        super();
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.prepareTrackInfoDialog();
        // The fields are set after prepareTrackInfoDialog and reach the views through
        // updateTrackInfoViews.
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
