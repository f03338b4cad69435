/*
 * Runnable that fills the Audio460597 info fields for one AudioItem with only its title and url
 * and blanks the rest, then swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460597$18
  implements Runnable
{
  final Audio460597 this$0;
  final AudioItem item;

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Audio460597.access$4900(this$0);
    // Unlike Audio460597$17, access$5100 runs here before the fields are set.
    Audio460597.access$5100(this$0);
    Audio460597 audio460597 = this$0;
    String str = item.title;
    audio460597.infoTitle = str;
    this$0.infoArtist = "";
    this$0.infoAlbum = "";
    this$0.infoGenre = "";
    this$0.infoDescription = "";
    this$0.infoUrl = item.url;
    Audio460597.access$4700(this$0);
    this$0.trackInfoLoaded = true;
    this$0.showDialog(2);
  }

  Audio460597$18(Audio460597 audio460597, AudioItem item)
  {
    this$0 = audio460597;
    this.item = item;
  }
}
