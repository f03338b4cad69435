/*
 * Runnable that shows dialog 2 for one item without fetched metadata: it removes dialog 3, calls
 * resetTrackInfo and prepareTrackInfoDialog, fills title and description from the item, blanks the
 * rest and refreshes the views.
 */
package com.mivorio.dev717264.app887919;

final class Audio460625_TrackInfoDefaultsTask
	implements Runnable
{

	final Audio460625 owner;
	final AudioItem item;

	@Override
	public final void run()
	{
		// Same fields as Audio460625_TrackInfoListener with no metadata, so artist, album and year are blanked.
		// prepareTrackInfoDialog runs before showingTrackInfo is set.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Called only after all six fields are assigned.
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	Audio460625_TrackInfoDefaultsTask(Audio460625 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}
}
