/*
 * Runnable that replaces dialog 3 with dialog 2, showing only the item's title and description and
 * leaving artist, album, genre and comment empty. Here the dialog is prepared before the fields
 * are set and refreshed.
 */
package com.mivorio.dev717264.app887919;

final class Audio460621$18
  implements Runnable
{
  final Audio460621 audio;
  final AudioItem item;

  Audio460621$18(Audio460621 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackGenre = "";
    this.audio.trackComment = "";
    this.audio.trackDescription = this.item.description;
    this.audio.refreshTrackInfo();
    this.audio.trackInfoUpdated = true;
    this.audio.showDialog(2);
  }
}
