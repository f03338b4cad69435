/*
 * Fills the activity's info fields from a TrackInfo result and the item, then opens dialog 2. This
 * class stores genre where its siblings store year.
 */
package com.mivorio.dev717264.app887919;

final class Audio460564_TrackInfoCallback implements
		TrackInfoListener
{
	final Audio460564 activity;
	final AudioItem item;

	Audio460564_TrackInfoCallback(Audio460564 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this.activity.removeDialog(3);

		activity.stopTrackInfoRequest();
		
		activity.infoTitle = item.title;

		// A null trackInfo still opens the dialog; artist, album and genre then become empty
		// strings.
		if (trackInfo != null)
		{
			activity.infoArtist = trackInfo.artist;
			activity.infoAlbum = trackInfo.album;
			activity.infoGenre = trackInfo.genre;
		}
		else
		{
			activity.infoArtist = "";
			activity.infoAlbum = "";
			activity.infoGenre = "";
		}

		activity.infoNotes = "";
		activity.infoDescription = item.description;
		
		// updateTrackInfoText runs only after every info field is assigned, so it sees this
		// track's values.
		activity.updateTrackInfoText();
		activity.trackInfoReady = true;

		activity.releaseTrackInfoLoader();
		activity.showDialog(2);
	}
}
