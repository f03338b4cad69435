package com.mivorio.dev717264.app887919;

final class Audio460666$18 implements Runnable
{
	final Audio460666 activity;
	final AudioItem audioItem;

	Audio460666$18(Audio460666 parentObject, AudioItem audioItem)
	{
        activity = parentObject;
        this.audioItem = audioItem;
    }

	@Override
	public final void run()
	{
        // Same result as a null trackInfo, except that access$5100 runs before the track fields
        // are set.
        activity.removeDialog(3);
        Audio460666.access$4900(activity);
        Audio460666.access$5100(activity);
        activity.trackTitle = audioItem.title;
        // No metadata is available here, so every field except title and path is emptied.
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackComment = "";
        activity.trackPath = audioItem.path;
        Audio460666.access$4700(activity);
        activity.showTrackInfo = true;
        activity.showDialog(2);
    }
}
