package com.mivorio.dev717264.app887919;

/**
 * Fills the outer activity's track fields from info. Artist, album and genre become empty strings
 * when info is null. Title and description always come from the item.
 */
final class Audio460674$17 implements TrackInfoListener
{

  final AudioItem item;

  @Override
  public final void onTrackInfoLoaded(TrackInfo info)
  {
	outer.removeDialog(3);
	Audio460674.access$4900(outer);
	outer.trackTitle = item.title;
	if (info != null)
	{
	  outer.trackArtist = info.artist;
	  outer.trackAlbum = info.album;
	  outer.trackGenre = info.genre;
	} else
	{
	  outer.trackArtist = "";
	  outer.trackAlbum = "";
	  outer.trackGenre = "";
	}
	// The comment is always cleared, whether or not info is present.
	outer.trackComment = "";
	outer.trackDescription = item.description;
	Audio460674.access$4700(outer);
	// Set only after every field is filled and before the dialog is shown.
	outer.trackInfoAvailable = true;
	Audio460674.access$5100(outer);
	outer.showDialog(2);
  }

  Audio460674$17(Audio460674 audio460674_1, AudioItem audioitem1)
  {
	  this.outer = audio460674_1;
	  item = audioitem1;
  }
  final Audio460674 outer;
}
