package com.mivorio.dev717264.app887919;

final class Audio460734$18
  implements Runnable
{
  final Audio460734 audio;
  final AudioItem item;

  Audio460734$18(Audio460734 audio, AudioItem item)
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
    Audio460734.access$4900(this.audio);
    Audio460734.access$5100(this.audio);
    this.audio.infoItemTitle = this.item.title;
    this.audio.infoTitle = "";
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoComment = "";
    this.audio.infoItemDescription = this.item.description;
    Audio460734.access$4700(this.audio);
    this.audio.infoAvailable = true;
    this.audio.showDialog(2);
  }
}
