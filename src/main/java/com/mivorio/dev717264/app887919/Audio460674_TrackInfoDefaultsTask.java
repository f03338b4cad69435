/*
 * Fills Audio460674's track fields for an item when no lookup result is used, then shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows the item's own title and description with the other fields empty. Unlike the listener
 * version, prepareTrackInfoDialog runs before the fields are set.
 */
final class Audio460674_TrackInfoDefaultsTask
  implements Runnable
{

  final AudioItem item;

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    // Genre and comment are this screen's extra fields, so both are blanked along with artist and
    // album.
    outer.trackInfoGenre = "";
    outer.trackInfoComment = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    // Set after updateTrackInfoViews and just before showDialog(2), the same order as in the
    // listener.
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }

  Audio460674_TrackInfoDefaultsTask(Audio460674 audio, AudioItem audioItem)
  {
	  this.outer = audio;
	  item = audioItem;
  }
  	  final Audio460674 outer;
}
