/*
 * Shows dialog 2 using only the captured item's title and description, with every other trackInfo
 * field set empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460659$18
  implements Runnable
{
  final Audio460659 this$0;
  final AudioItem val$item;

  Audio460659$18(Audio460659 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio460659.access$4900(this.this$0);
    // Unlike Audio460659$17, access$5100 runs here before the fields are filled and before
    // showingTrackInfo is set.
    Audio460659.access$5100(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio460659.access$4700(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
