package com.mivorio.dev717264.app887919;

final class Audio460666$17 implements TrackInfoListener
{
	final Audio460666 activity;
	final AudioItem audioItem;

	Audio460666$17(Audio460666 parentObject, AudioItem audioItem)
	{
		activity = parentObject;
		this.audioItem = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before the track fields are filled and dialog 2 is shown.
		activity.removeDialog(3);
		Audio460666.access$4900(activity);
		activity.trackTitle = audioItem.title;
		if(trackInfo != null)
		{
			activity.trackArtist = trackInfo.artist;
			activity.trackAlbum = trackInfo.album;
			activity.trackYear = trackInfo.year;
		} else
		{
			// Fields are cleared rather than left as they were, so values from an earlier track
			// are not shown.
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		// The comment is always cleared. Title and path come from the audio item, not from
		// trackInfo.
		activity.trackComment = "";
		activity.trackPath = audioItem.path;
		Audio460666.access$4700(activity);
		activity.showTrackInfo = true;
		Audio460666.access$5100(activity);
		activity.showDialog(2);
	}
}
