package com.mivorio.dev717264.app887919;

final class Audio460657$17
  implements TrackInfoListener
{
  final Audio460657 audio;
  final AudioItem item;

  Audio460657$17(Audio460657 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed and the task stopped before the fields are filled.
    this.audio.removeDialog(3);
    this.audio.stopTrackInfoTask();
    this.audio.trackTitle = this.item.title;
    // A null trackInfo blanks artist, album and year, so values from the previous track never
    // show.
    if (trackInfo != null)
    {
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackYear = trackInfo.year;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
    }
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    this.audio.updateTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.updateControls();
    // Dialog 2 is shown last, after the fields and controls are updated.
    this.audio.showDialog(2);
  }
}
