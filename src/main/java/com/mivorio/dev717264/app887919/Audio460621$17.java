/*
 * Fills the track fields of Audio460621 from the item and the received TrackInfo, then swaps
 * dialog 3 for dialog 2. A null TrackInfo leaves artist, album and genre empty, and the comment is
 * always cleared. The fields are refreshed and trackInfoUpdated is set before the dialog is
 * prepared and shown.
 */
package com.mivorio.dev717264.app887919;

final class Audio460621$17
  implements TrackInfoListener
{
  final Audio460621 audio;
  final AudioItem item;

  Audio460621$17(Audio460621 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackTitle = this.item.title;
    if (trackInfo != null)
    {
      this.audio.trackArtist = trackInfo.artist;
      this.audio.trackAlbum = trackInfo.album;
      this.audio.trackGenre = trackInfo.genre;
    }
    else
    {
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackGenre = "";
    }
    this.audio.trackComment = "";
    this.audio.trackDescription = this.item.description;
    this.audio.refreshTrackInfo();
    this.audio.trackInfoUpdated = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
