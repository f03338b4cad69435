/*
 * Shows dialog 2 in place of dialog 3 with only the item's title and description, clearing artist,
 * album, year and shoutcast; access$5100 runs before the fields are set.
 */
package com.mivorio.dev717264.app887919;

final class Audio460652$18
  implements Runnable
{
  final AudioItem item;
  final Audio460652 owner;

  Audio460652$18(Audio460652 activity, AudioItem audioItem)
  {
    owner = activity;
    item = audioItem;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Audio460652.access$4900(owner);
    Audio460652.access$5100(owner);
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    Audio460652.access$4700(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
