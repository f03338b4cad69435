/*
 * Fills the track info fields using only the item's title and description, clears artist, album,
 * year and genre, then shows the dialog.
 */
package com.mivorio.dev717264.app887919;

final class ShowBasicTrackInfoRunnable
  implements Runnable
{
  private final Audio460732 audio;
  private final AudioItem item;

  ShowBasicTrackInfoRunnable(Audio460732 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item; }

  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    // These fields are cleared so that values from a previously shown track do not appear.
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoGenre = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    // The flag is set before showDialog is called.
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
