/*
 * Copies one lookup result into the activity's track info fields, with the title always taken from
 * the item, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev717264.app887919;

	final class Audio460766_TrackInfoListener
		implements TrackInfoTask.Listener
	{

		@Override
		public final void onTrackInfo(TrackMetadata trackinfo)
		{
			// When track info is missing, artist, album and year are set to empty instead of
			// keeping values from the previous track. showingTrackInfo is set before
			// prepareTrackInfoDialog runs.
			owner.removeDialog(3);
			owner.resetTrackInfo();
			// The item title is used even when metadata is present; the metadata's own title is
			// never read.
			owner.trackInfoTitle = item.title;
			if (trackinfo != null)
			{
				owner.trackInfoArtist = trackinfo.artist;
				owner.trackInfoAlbum = trackinfo.album;
				owner.trackInfoYear = trackinfo.year;
			} else
			{
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// The url is blanked on both branches, so trackInfoUrl never holds the item's uri on
			// this path.
			owner.trackInfoUrl = "";
			owner.updateTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
		}

		final Audio460766 owner;
		final AudioItem item;

	Audio460766_TrackInfoListener(Audio460766 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}
	}
