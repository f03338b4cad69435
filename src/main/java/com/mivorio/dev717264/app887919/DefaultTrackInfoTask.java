package com.mivorio.dev717264.app887919;

/**
 * Shows the track info dialog with only the audio item's own details.
 */
final class DefaultTrackInfoTask implements Runnable
{
	final Audio460564 activity;
	final AudioItem item;
	
	DefaultTrackInfoTask(Audio460564 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// Same steps as Audio460564_TrackInfoCallback with a null result, except that the loader is released
		// before the fields are filled.
		this.activity.removeDialog(3);

		activity.stopTrackInfoRequest();
		activity.releaseTrackInfoLoader();
		
		activity.infoTitle = item.title;
		// Empty strings clear any values left over from an earlier track.
		activity.infoArtist = "";
		activity.infoAlbum = "";
		activity.infoGenre = "";
		activity.infoNotes = "";
		activity.infoDescription = item.description;

		activity.updateTrackInfoText();
		activity.trackInfoReady = true;

		activity.showDialog(2);
	}
}
