package com.mivorio.dev717264.app887919;

/**
 * Shows the item's own title and description with the other fields empty. Unlike the listener
 * version, access$5100 runs before the fields are set.
 */
final class Audio460674$18
  implements Runnable
{

  final AudioItem item;

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Audio460674.access$4900(outer);
    Audio460674.access$5100(outer);
    outer.trackTitle = item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackGenre = "";
    outer.trackComment = "";
    outer.trackDescription = item.description;
    Audio460674.access$4700(outer);
    outer.trackInfoAvailable = true;
    outer.showDialog(2);
  }

  Audio460674$18(Audio460674 audio460674_1, AudioItem audioitem1)
  {
	  this.outer = audio460674_1;
	  item = audioitem1;
  }
  	  final Audio460674 outer;
}
