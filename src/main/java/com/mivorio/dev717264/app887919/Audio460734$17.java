package com.mivorio.dev717264.app887919;

final class Audio460734$17
  implements TrackInfoListener
{
  final Audio460734 audio;
  final AudioItem item;

  Audio460734$17(Audio460734 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    Audio460734.access$4900(this.audio);
    this.audio.infoItemTitle = this.item.title;
    // A null trackInfo gives empty title, artist and album, so no values remain from an earlier
    // item. The comment is always cleared, and dialog 3 is removed before dialog 2 is shown.
    if (trackInfo != null)
    {
      this.audio.infoTitle = trackInfo.title;
      this.audio.infoArtist = trackInfo.artist;
      this.audio.infoAlbum = trackInfo.album;
    }
    else
    {
      this.audio.infoTitle = "";
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
    }
    this.audio.infoComment = "";
    this.audio.infoItemDescription = this.item.description;
    Audio460734.access$4700(this.audio);
    this.audio.infoAvailable = true;
    Audio460734.access$5100(this.audio);
    this.audio.showDialog(2);
  }
}
