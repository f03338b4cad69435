package com.mivorio.dev717264.app887919;

/**
 * Fills the activity's track-info fields for item and shows dialog 2. A null trackinfo leaves
 * artist, album and year empty.
 */
final class Audio460713TrackInfoListener
implements TrackInfoListener
{
    final Audio460713 activity;
    final AudioItem item;

    Audio460713TrackInfoListener(Audio460713 audio460713, AudioItem audioitem)
    {
        super();
        activity = audio460713;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);
        Audio460713.access$4900(activity);
        activity.trackInfoTitle = item.title;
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
        // Always cleared here, because TrackInfo supplies no value for it.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Audio460713.access$4700(activity);
        activity.showingTrackInfo = true;
        Audio460713.access$5100(activity);
        activity.showDialog(2);
    }
}
