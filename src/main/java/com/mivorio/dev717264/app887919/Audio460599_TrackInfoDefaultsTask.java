/*
 * Runnable bound to one Audio460599 and one AudioItem that shows dialog 2 from the item's own
 * data, without any lookup result.
 */
package com.mivorio.dev717264.app887919;

final class Audio460599_TrackInfoDefaultsTask
  implements Runnable
{
  final Audio460599 audio;
  final AudioItem item;

  Audio460599_TrackInfoDefaultsTask(Audio460599 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Shows only the item's title and description. The other fields are cleared so values from an
    // earlier track do not appear.
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    // The dialog is prepared before the fields below are assigned, while the listener path
    // prepares it after.
    this.audio.prepareTrackInfoDialog();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    // Set after the view refresh, immediately before showDialog(2).
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
