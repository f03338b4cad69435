/*
 * Copies the TrackMetadata of a lookup for one AudioItem into Audio460734's trackInfo fields. The
 * song title comes from getSongTitle(), artist and album from fields, and title and description
 * from the item. It then refreshes the views, sets showingTrackInfo, prepares the dialog and shows
 * dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460734_TrackInfoListener
  implements TrackInfoTask.Listener
{
  final Audio460734 audio;
  final AudioItem item;

  Audio460734_TrackInfoListener(Audio460734 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // A null trackInfo gives empty title, artist and album, so no values remain from an earlier
    // item. The comment is always cleared, and dialog 3 is removed before dialog 2 is shown.
    if (trackInfo != null)
    {
      // The song title goes through a getter, while artist and album are read as plain fields.
      this.audio.trackInfoSongTitle = trackInfo.getSongTitle();
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
    }
    else
    {
      this.audio.trackInfoSongTitle = "";
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
    }
    this.audio.trackInfoComment = "";
    // Description always comes from the item, never from trackInfo, whichever branch ran.
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
