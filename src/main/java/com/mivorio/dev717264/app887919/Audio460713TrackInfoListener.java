/*
 * Track-info callback that removes dialog 3, fills the activity's track-info fields from the
 * returned metadata and the item, refreshes the views and then shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460713TrackInfoListener
implements TrackInfoTask.Listener
{
    final Audio460713 activity;
    final AudioItem item;

    Audio460713TrackInfoListener(Audio460713 audio, AudioItem audioitem)
    {
        super();
        activity = audio;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackinfo)
    {
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // A null result blanks artist, album and year instead of copying them, while title and
        // description always come from the item.
        if (trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared here, because the tags supply no value for it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
}
