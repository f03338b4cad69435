/*
 * Fallback view for screen 460734 when no metadata is used. It clears the activity's shared
 * trackInfo fields, fills title and description from the AudioItem, refreshes the views and shows
 * dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460734_TrackInfoDefaultsTask
  implements Runnable
{
  final Audio460734 audio;
  final AudioItem item;

  Audio460734_TrackInfoDefaultsTask(Audio460734 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 with only the item's own title and description. Every track field is blanked
    // so nothing from an earlier lookup remains.
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    // On this path prepareTrackInfoDialog comes before the fields are filled, while the listener
    // calls it after them.
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoSongTitle = "";
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoComment = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    // The flag is raised before showDialog(2) is called.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
