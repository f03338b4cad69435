package com.mivorio.dev717264.app887919;

final class Audio460579$18 implements Runnable
{
	final AudioItem item;
	final Audio460579 activity;
	
	Audio460579$18(Audio460579 audio460579, AudioItem audioItem)
	{
		activity = audio460579;
		item = audioItem;
	}
	@Override
	public final void run()
	{
		// Used when no track info is available. It sets the same fields as the loaded case, with
		// artist, album and genre left blank.
		activity.removeDialog(3);
		Audio460579.access$4900(activity);
		Audio460579.access$5100(activity);
		activity.infoTitle = item.title;
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoComment = "";
		activity.infoDescription = item.description;
		Audio460579.access$4700(activity);
		activity.infoDialogPending = true;
		activity.showDialog(2);
	}
}
