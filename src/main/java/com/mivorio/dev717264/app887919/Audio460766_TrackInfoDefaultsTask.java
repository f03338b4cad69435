/*
 * Runnable that swaps dialog 3 for dialog 2, showing only the item's title with every other track
 * info field blank.
 */
package com.mivorio.dev717264.app887919;

	final class Audio460766_TrackInfoDefaultsTask
		implements Runnable
	{

		@Override
		public final void run()
		{
			// This path has no track info, so every text field except the title is
			// cleared. prepareTrackInfoDialog runs before the fields are set.
			owner.removeDialog(3);
			owner.resetTrackInfo();
			owner.prepareTrackInfoDialog();
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			// The url is cleared rather than taken from the item, matching this screen's listener.
			owner.trackInfoUrl = "";
			owner.updateTrackInfoViews();
			// showingTrackInfo is set only after the views are updated and just before
			// showDialog(2).
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}

		final Audio460766 owner;
		final AudioItem item;

	Audio460766_TrackInfoDefaultsTask(Audio460766 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
	}
