/*
 * Runnable that shows dialog 2 for the captured item using only its title and description, with
 * artist, album, year and shoutcast left empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460617$18 implements Runnable
{
	final Audio460617 activity;
	final AudioItem item;
	
	Audio460617$18(final Audio460617 activity,
			final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.resetTrackInfo();
		// Here refresh runs before the fields are set and before showingTrackInfo becomes true.
		activity.refreshTrackInfo();
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
