/*
 * Takes a TrackInfoTask result for one Audio460657 item and writes title and description from the
 * item and artist, album and year from the result. It then opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460657_TrackInfoListener
  implements TrackInfoTask.Listener
{
  final Audio460657 audio;
  final AudioItem item;

  Audio460657_TrackInfoListener(Audio460657 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackInfo)
  {
    // Dialog 3 is removed and the task stopped before the fields are filled.
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // A null trackInfo blanks artist, album and year, so values from the previous track never
    // show.
    if (trackInfo != null)
    {
      // For example, a result with artist "A", album "B" and year "C" copies those values
      // unchanged.
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // This is blank on both branches, because this listener never fills the Shoutcast field.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // The views are refreshed after every field is written, so they carry this item's values.
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    // Dialog 2 is shown last, after the fields are updated and the dialog is prepared.
    this.audio.showDialog(2);
  }
}
