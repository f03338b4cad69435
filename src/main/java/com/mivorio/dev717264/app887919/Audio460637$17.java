package com.mivorio.dev717264.app887919;

final class Audio460637$17 implements TrackInfoListener
{
	final Audio460637 activity;

    final com.mivorio.dev717264.app887919.AudioItem item;

    Audio460637$17(Audio460637 activity, com.mivorio.dev717264.app887919.AudioItem audioitem)
    {
    	super();
    	this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed and old state cleared before filling fields, so nothing from a
        // previous track remains.
        activity.removeDialog(3);
        activity.clearTrackInfoState();
        activity.mTrackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked rather than left holding values
        // from an earlier track.
        if(trackInfo != null)
        {
            activity.mTrackInfoArtist = trackInfo.artist;
            activity.mTrackInfoAlbum = trackInfo.album;
            activity.mTrackInfoYear = trackInfo.year;
        } else
        {
            activity.mTrackInfoArtist = "";
            activity.mTrackInfoAlbum = "";
            activity.mTrackInfoYear = "";
        }
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        // The flag is set before showDialog so dialog creation sees that track info is showing.
        activity.mShowingTrackInfo = true;
        activity.resetTrackInfoDialog();
        activity.showDialog(2);
    }
    
}
