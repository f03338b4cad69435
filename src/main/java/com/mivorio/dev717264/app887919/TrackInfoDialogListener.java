/*
 * Receives metadata for one track and copies it, along with the item's title and description, into
 * the activity's track-info fields. It then refreshes the views and replaces dialog 3 with dialog
 * 2.
 */
package com.mivorio.dev717264.app887919;

final class TrackInfoDialogListener
  implements TrackInfoTask.Listener
{
  private final Audio460732 audio;
  private final AudioItem item;

  TrackInfoDialogListener(Audio460732 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item; }

  @Override
  public final void onTrackInfo(TrackMetadata info) {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // Null metadata still shows the dialog, with blank artist, album and year.
    if (info != null) {
      this.audio.trackInfoArtist = info.artist;
      this.audio.trackInfoAlbum = info.album;
      this.audio.trackInfoYear = info.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    // Genre is always cleared, even when metadata has arrived.
    this.audio.trackInfoGenre = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.prepareTrackInfoDialog();
    this.audio.showDialog(2);
  }
}
