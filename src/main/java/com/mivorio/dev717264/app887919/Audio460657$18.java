package com.mivorio.dev717264.app887919;

final class Audio460657$18
  implements Runnable
{
  final Audio460657 audio;
  final AudioItem item;

  Audio460657$18(Audio460657 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same result as the null trackInfo path, except that updateControls runs before
    // showingTrackInfo becomes true.
    this.audio.removeDialog(3);
    this.audio.stopTrackInfoTask();
    this.audio.updateControls();
    this.audio.trackTitle = this.item.title;
    this.audio.trackArtist = "";
    this.audio.trackAlbum = "";
    this.audio.trackYear = "";
    this.audio.trackShoutcast = "";
    this.audio.trackDescription = this.item.description;
    this.audio.updateTrackInfo();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
