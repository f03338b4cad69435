/*
 * Receives metadata for one AudioItem and shows it in dialog 2 of the owning Audio460625, taking
 * title and description from the item and artist, album and year from the metadata when it is
 * present.
 */
package com.mivorio.dev717264.app887919;

final class Audio460625_TrackInfoListener
	implements TrackInfoTask.Listener
{

	final Audio460625 owner;
	final AudioItem item;

	@Override
	public final void onTrackInfo(TrackMetadata trackinfo)
	{
		// Dialog 3 is removed before dialog 2 is shown. A null trackinfo blanks artist, album and
		// year to empty strings, not null.
		owner.removeDialog(3);
		owner.resetTrackInfo();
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
		// Blanked on both branches, since the metadata is not read for this field.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// Views refresh only after all six fields are set.
		owner.updateTrackInfoViews();
		// Here showingTrackInfo is set before prepareTrackInfoDialog, unlike Audio460625_TrackInfoDefaultsTask.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}

	Audio460625_TrackInfoListener(Audio460625 audio, AudioItem item)
	{
		owner = audio;
		this.item = item;
	}
}
