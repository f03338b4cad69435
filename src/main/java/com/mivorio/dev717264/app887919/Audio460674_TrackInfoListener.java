/*
 * Handles a track-info result for one item on Audio460674, writing genre rather than year, and
 * opens dialog 2 once the fields and views are updated.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the outer activity's track fields from info. Artist, album and genre become empty strings
 * when info is null. Title and description always come from the item.
 */
final class Audio460674_TrackInfoListener implements TrackInfoTask.Listener
{

  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackMetadata info)
  {
	outer.removeDialog(3);
	// Old state is cleared before any new value is written, so nothing from a previous item's
	// lookup remains.
	outer.resetTrackInfo();
	outer.trackInfoTitle = item.title;
	if (info != null)
	{
	  outer.trackInfoArtist = info.artist;
	  outer.trackInfoAlbum = info.album;
	  outer.trackInfoGenre = info.genre;
	} else
	{
	  outer.trackInfoArtist = "";
	  outer.trackInfoAlbum = "";
	  outer.trackInfoGenre = "";
	}
	// The comment is always cleared, whether or not info is present.
	outer.trackInfoComment = "";
	outer.trackInfoDescription = item.description;
	outer.updateTrackInfoViews();
	// Set only after every field is filled and before the dialog is shown.
	outer.showingTrackInfo = true;
	// prepareTrackInfoDialog comes after the flag here, the reverse of the defaults task, which
	// calls it before filling the fields.
	outer.prepareTrackInfoDialog();
	outer.showDialog(2);
  }

  Audio460674_TrackInfoListener(Audio460674 audio, AudioItem audioItem)
  {
	  this.outer = audio;
	  item = audioItem;
  }
  final Audio460674 outer;
}
