package com.mivorio.dev717264.app887919;

final class Audio460637$18 implements java.lang.Runnable
{
	final Audio460637 activity;

    final com.mivorio.dev717264.app887919.AudioItem item;

    Audio460637$18(Audio460637 activity, com.mivorio.dev717264.app887919.AudioItem audioitem)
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
activity.clearTrackInfoState();
// Here the dialog is reset before the fields are filled. The other track info path resets it
// afterwards.
activity.resetTrackInfoDialog();
        activity.mTrackInfoTitle = item.title;
        activity.mTrackInfoArtist = "";
        activity.mTrackInfoAlbum = "";
        activity.mTrackInfoYear = "";
        activity.mTrackInfoShoutcast = "";
        activity.mTrackInfoDescription = item.description;
activity.refreshTrackInfoViews();
activity.mShowingTrackInfo = true;
activity.showDialog(2);
    }
}
