/*
 * Shows dialog 2 with track info built from the item alone, after removing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460579_TrackInfoDefaultsTask implements Runnable
{
	final AudioItem item;
	final Audio460579 activity;
	
	Audio460579_TrackInfoDefaultsTask(Audio460579 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}
	@Override
	public final void run()
	{
		// Used when no track info is available. It sets the same fields as the loaded case, with
		// artist, album and genre left blank.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Here prepareTrackInfoDialog runs before any field is assigned, while the listener runs
		// it after the views are updated.
		activity.prepareTrackInfoDialog();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoGenre = "";
		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
