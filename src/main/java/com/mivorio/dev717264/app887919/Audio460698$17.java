/*
 * When track info arrives for an item, fills the activity's track-info fields from it, then closes
 * dialog 3 and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460698$17 implements TrackInfoListener {
  final Audio460698 audio;
  final AudioItem item;

  Audio460698$17(Audio460698 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    audio.removeDialog(3);
    Audio460698.access$4900(audio);

    audio.trackInfoTitle = item.title;
    // A null info still opens the dialog, with artist, album and year set to empty strings so no
    // values from an earlier item remain.
    if (info != null) {
      audio.trackInfoArtist = info.artist;
      audio.trackInfoAlbum = info.album;
      audio.trackInfoYear = info.year;
    }
    else {
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
    }
    audio.trackInfoShoutcast = "";
    audio.trackInfoDescription = item.description;

    Audio460698.access$4700(audio);

    audio.showingTrackInfo = true;
    Audio460698.access$5100(audio);
    audio.showDialog(2);
  }
}
