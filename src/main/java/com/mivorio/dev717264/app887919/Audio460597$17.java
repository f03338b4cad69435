/*
 * Fills the Audio460597 info fields from a TrackInfo result for one AudioItem, then removes dialog
 * 3 and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460597$17
  implements TrackInfoListener
{
  final Audio460597 this$0;
  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this$0.removeDialog(3);
    Audio460597.access$4900(this$0);
    Audio460597 audio460597 = this$0;
    String str = item.title;
    audio460597.infoTitle = str;
    // A null info sets artist, album and genre to empty strings, so the dialog still opens with
    // the item's title and url.
    if (info != null)
    {
      this$0.infoArtist = info.artist;
      this$0.infoAlbum = info.album;
      this$0.infoGenre = info.genre;
    }
    else
    {
      this$0.infoArtist = "";
      this$0.infoAlbum = "";
      this$0.infoGenre = "";
    }
    this$0.infoDescription = "";
    this$0.infoUrl = item.url;
    Audio460597.access$4700(this$0);
    this$0.trackInfoLoaded = true;
    Audio460597.access$5100(this$0);
    this$0.showDialog(2);
  }

  Audio460597$17(Audio460597 audio460597, AudioItem item)
  {
    this$0 = audio460597;
    this.item = item;
  }
}
