/*
 * Handles track info arriving for the captured item: it removes dialog 3, fills the Audio460659
 * trackInfo fields, marks info as showing and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460659$17
  implements TrackInfoListener
{
  final Audio460659 this$0;
  final AudioItem val$item;

  Audio460659$17(Audio460659 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.this$0.removeDialog(3);
    Audio460659.access$4900(this.this$0);
    this.this$0.trackInfoTitle = this.val$item.title;
    // Title and description always come from the item. Artist, album and year come from trackInfo,
    // or are empty when it is null. The shoutcast field is always cleared.
    if (trackInfo != null)
    {
      this.this$0.trackInfoArtist = trackInfo.artist;
      this.this$0.trackInfoAlbum = trackInfo.album;
      this.this$0.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.val$item.description;
    Audio460659.access$4700(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audio460659.access$5100(this.this$0);
    this.this$0.showDialog(2);
  }
}
