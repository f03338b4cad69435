package com.mivorio.dev717264.app887919;

final class Audio460579$17 implements TrackInfoListener
{
	final AudioItem item;
	final Audio460579 activity;
	
	Audio460579$17(Audio460579 audio460579, AudioItem audioItem)
	{
		activity = audio460579;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		Audio460579.access$4900(activity);
		activity.infoTitle = item.title;
		if (trackInfo!=null)
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		}
		else
		{
			// With no track info, these fields are cleared so that values from a previously shown
			// item do not appear.
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audio460579.access$4700(activity);
		// The pending flag is set before showDialog(2).
		activity.infoDialogPending = true;
		Audio460579.access$5100(activity);
		activity.showDialog(2);
	}
}
