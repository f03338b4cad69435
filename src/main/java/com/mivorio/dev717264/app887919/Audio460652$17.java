/*
 * When track info arrives, fills the owner's track-info fields and swaps dialog 3 for dialog 2.
 * Title and description come from the item. Artist, album and year come from trackInfo, or are
 * emptied when it is null. The shoutcast field is always cleared.
 */
package com.mivorio.dev717264.app887919;

final class Audio460652$17
  implements TrackInfoListener
{
  final AudioItem item;
  final Audio460652 owner;

  Audio460652$17(Audio460652 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    Audio460652.access$4900(owner);
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio460652.access$4700(owner);
    owner.showingTrackInfo = true;
    Audio460652.access$5100(owner);
    owner.showDialog(2);
  }
}
