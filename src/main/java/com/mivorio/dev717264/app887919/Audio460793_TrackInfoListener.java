/*
 * Receives metadata for one item, fills the Audio460793 screen's track-info fields from the item
 * and the metadata, and then opens dialog 2 in place of dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460793_TrackInfoListener implements TrackInfoTask.Listener
{
	final Audio460793 owner;
	final AudioItem item;

	Audio460793_TrackInfoListener(Audio460793 audio, AudioItem audioitem)
	{
		owner = audio;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackMetadata trackinfo)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		// Title and description always come from the item and never from the metadata.
		owner.trackInfoTitle = item.title;
		// With no track info, artist, album and genre are emptied so values from an earlier item
		// are not shown.
		if (trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoGenre = trackinfo.genre;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoGenre = "";
		}
		// Comment is always cleared.
		owner.trackInfoComment = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		// Unlike the defaults task, prepareTrackInfoDialog runs here only after the fields and
		// this flag are set.
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
