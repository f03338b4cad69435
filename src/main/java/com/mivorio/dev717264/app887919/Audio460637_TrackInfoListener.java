/*
 * Turns a TrackMetadata result for one AudioItem into the activity's track-info fields and then
 * opens dialog 2. Title and description always come from the item, and artist, album and year come
 * from the result when it is non-null. Each call runs in a fixed order: clear dialog 3 and reset,
 * fill the fields, update the views, set the flag, prepare the dialog and show it.
 */
package com.mivorio.dev717264.app887919;

final class Audio460637_TrackInfoListener implements TrackInfoTask.Listener
{
	final Audio460637 activity;

    final com.mivorio.dev717264.app887919.AudioItem item;

    Audio460637_TrackInfoListener(Audio460637 activity, com.mivorio.dev717264.app887919.AudioItem audioitem)
    {
    	super();
    	this.activity = activity;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo)
    {
        // Dialog 3 is removed and old state cleared before filling fields, so nothing from a
        // previous track remains.
        activity.removeDialog(3);
        activity.resetTrackInfo();
        activity.trackInfoTitle = item.title;
        // With no track info, artist, album and year are blanked rather than left holding values
        // from an earlier track.
        if(trackInfo != null)
        {
            // The result's values are copied as they are, so a null artist, album or year in a
            // non-null result goes into the field unchanged.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Shoutcast is blanked on both branches because this path never fills it from the result.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // The flag is set before showDialog so dialog creation sees that track info is showing.
        activity.showingTrackInfo = true;
        // prepareTrackInfoDialog runs only after the fields are filled and the views updated.
        activity.prepareTrackInfoDialog();
        activity.showDialog(2);
    }
    
}
