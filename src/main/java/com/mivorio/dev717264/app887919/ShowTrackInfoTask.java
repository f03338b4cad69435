/*
 * Removes dialog 3 and the old track-info dialog, schedules hiding, fills the audio object's track
 * fields from the item's name and url with the other text fields blank, builds artwork and shows
 * dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class ShowTrackInfoTask implements Runnable
{
  final Audio460589 audio;
  final AudioItem item;

  ShowTrackInfoTask(Audio460589 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    audio.removeDialog(3);
    audio.removeTrackInfoDialog();
    audio.scheduleHideTrackInfoDialog();
    audio.displayedTrackName = item.name;
    audio.trackTitle = "";
    audio.trackDescription = "";
    audio.trackDate = "";
    audio.trackShowNotes = "";
    audio.trackUrl = item.url;
    audio.createArtworkDrawable();
    audio.showingTrackInfo = true;

    audio.showDialog(2);
  }
}
