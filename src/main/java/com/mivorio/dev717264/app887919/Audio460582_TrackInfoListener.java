/*
 * Copies fetched artist, album and year for one item into the screen's fields, or blanks them when
 * the metadata is null, then refreshes the views and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460582_TrackInfoListener implements TrackInfoTask.Listener {
  final Audio460582 audio;
  final AudioItem item;

  Audio460582_TrackInfoListener(Audio460582 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata info) {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.trackInfoTitle = item.title;
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    } else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;
    audio.updateTrackInfoViews();
    // showingTrackInfo is set before prepareTrackInfoDialog and showDialog, so both can see it as
    // true.
    audio.showingTrackInfo = true;
    audio.prepareTrackInfoDialog();
    audio.showDialog(2);
  }
}
