/*
 * Handles a track-info lookup result for the captured item: it closes dialog 3, resets and fills
 * the activity's track-info fields, then shows dialog 2; a null result leaves artist, album and
 * year empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460617$17 implements TrackInfoListener
{
	final Audio460617 activity;
	final AudioItem item;
	
	Audio460617$17(final Audio460617 activity,
			final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo result)
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;

		if (result != null)
		{
			activity.trackInfoArtist = result.artist;
			activity.trackInfoAlbum = result.album;
			activity.trackInfoYear = result.year;
		}
		else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// Title and description always come from the item rather than the result, and the
		// shoutcast field is cleared either way.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.refreshTrackInfo();
		activity.showDialog(2);
	}
}
