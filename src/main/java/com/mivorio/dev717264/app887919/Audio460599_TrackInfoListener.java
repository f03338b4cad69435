/*
 * Listener created per item by Audio460599.createTrackInfoListener. It closes dialog 3 and resets
 * the fields. It then copies the item's title and description and the metadata's artist, album and
 * year. Finally it refreshes the views and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the track info fields for item before showDialog(2), so the dialog reads current values. A
 * null info clears artist, album and year instead of leaving values from another track.
 */
final class Audio460599_TrackInfoListener
  implements TrackInfoTask.Listener
{
  final Audio460599 audio;
  final AudioItem item;

  Audio460599_TrackInfoListener(Audio460599 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata info)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    if (info != null)
    {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Shoutcast is blanked on every call, whatever the metadata holds.
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    // prepareTrackInfoDialog runs after showingTrackInfo is set and before showDialog(2).
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
