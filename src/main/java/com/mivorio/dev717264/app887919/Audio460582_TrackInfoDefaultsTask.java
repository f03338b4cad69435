/*
 * Shows dialog 2 with only the item's title and description, blanking artist, album, year and
 * Shoutcast, after dropping dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460582_TrackInfoDefaultsTask implements Runnable {
  final Audio460582 audio;
  final AudioItem item;

  Audio460582_TrackInfoDefaultsTask(Audio460582 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    // prepareTrackInfoDialog runs before the fields are filled here, the reverse of the listener's
    // order.
    audio.prepareTrackInfoDialog();
    audio.trackInfoTitle = this.item.title;
    audio.trackInfoArtist = "";
    audio.trackInfoAlbum = "";
    audio.trackInfoYear = "";
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = this.item.description;
    audio.updateTrackInfoViews();
    audio.showingTrackInfo = true;
    audio.showDialog(2);
  }
}
