/*
 * Receives the track info for one AudioItem and closes the pending dialogs. It copies the title,
 * description and date into the activity, using empty strings when no info arrived, together with
 * the item's name and URL, then rebuilds the artwork, schedules the hide and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class TrackInfoUpdater implements TrackInfoListener
{
  final Audio460589 audio;
  final AudioItem item;

  TrackInfoUpdater(final Audio460589 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo)
  {
    audio.removeDialog(3);
    audio.removeTrackInfoDialog();
    audio.displayedTrackName = item.name;
    if (trackInfo != null)
    {
      audio.trackTitle = trackInfo.title;
      audio.trackDescription = trackInfo.description;
      audio.trackDate = trackInfo.date;
    } else
    {
      audio.trackTitle = "";
      audio.trackDescription = "";
      audio.trackDate = "";
    }
    audio.trackShowNotes = "";
    audio.trackUrl = item.url;
    audio.createArtworkDrawable();
    audio.showingTrackInfo = true;

    audio.scheduleHideTrackInfoDialog();
    audio.showDialog(2);
  }
}
