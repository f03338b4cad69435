/*
 * Fills the screen's track info fields for one item from fetched metadata, taking title and
 * description always from the item, then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460579_TrackInfoListener implements TrackInfoTask.Listener
{
	final AudioItem item;
	final Audio460579 activity;
	
	Audio460579_TrackInfoListener(Audio460579 audio, AudioItem audioItem)
	{
		activity = audio;
		item = audioItem;
	}
	
	@Override
	public final void onTrackInfo(TrackMetadata trackInfo)
	{
		// Dialog 3 is removed before dialog 2 is shown.
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if (trackInfo!=null)
		{
			// A non-null trackInfo is copied as is, so a null artist, album or genre inside it
			// reaches the screen unchanged.
			activity.trackInfoArtist = trackInfo.artist;
			activity.trackInfoAlbum = trackInfo.album;
			activity.trackInfoGenre = trackInfo.genre;
		}
		else
		{
			// With no track info, these fields are cleared so that values from a previously shown
			// item do not appear.
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoGenre = "";
		}
		// The comment field is cleared whatever the metadata holds.
		activity.trackInfoComment = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		// The showing flag is set before showDialog(2).
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
