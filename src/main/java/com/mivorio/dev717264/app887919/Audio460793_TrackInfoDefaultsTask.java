/*
 * Runnable that opens the Audio460793 track-info dialog for an item when no metadata was fetched,
 * filling only the title and description from the item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460793_TrackInfoDefaultsTask
	implements Runnable
{

	final Audio460793 owner;
	final AudioItem item;

	Audio460793_TrackInfoDefaultsTask(Audio460793 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void run()
	{
		// Same fields as the track-info callback, but every tag is blank since no metadata was
		// fetched.
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoGenre = "";
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// The flag is set before showDialog(2), so it is already true when dialog 2 is requested.
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
