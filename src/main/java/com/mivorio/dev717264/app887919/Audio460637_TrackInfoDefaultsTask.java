/*
 * Runs when no fetched metadata is used and shows dialog 2 with track info built from the
 * AudioItem alone. It removes dialog 3 and calls resetTrackInfo. It then takes title and
 * description from the item and blanks artist, album, year and shoutcast.
 */
package com.mivorio.dev717264.app887919;

final class Audio460637_TrackInfoDefaultsTask implements java.lang.Runnable
{
	final Audio460637 activity;

    final com.mivorio.dev717264.app887919.AudioItem item;

    Audio460637_TrackInfoDefaultsTask(Audio460637 activity, com.mivorio.dev717264.app887919.AudioItem audioitem)
    {
        super();
this.activity = activity;
        item = audioitem;
        
    }

    /**
     * Shows the item's own title and description when no fetched metadata is available.
     */
    @Override
    public final void run()
    {
activity.removeDialog(3);
activity.resetTrackInfo();
// Here the dialog is prepared before the fields are filled. The other track info path prepares
// it afterwards.
activity.prepareTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // Empty strings are used rather than null, so the views always get a non-null value for
        // these fields.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
// The views are updated from the fields just set, and the flag is raised before showDialog runs.
activity.updateTrackInfoViews();
activity.showingTrackInfo = true;
activity.showDialog(2);
    }
}
