package com.mivorio.dev717264.app887919;

final class Audio460582$17 implements TrackInfoListener {
  final Audio460582 audio;
  final AudioItem val$item;

  Audio460582$17(Audio460582 audio460582, AudioItem audioItem) {
    this.audio = audio460582;
    this.val$item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info) {
    audio.removeDialog(3);
    audio.resetTrackInfo();
    audio.trackTitle = val$item.title;
    if (info != null) {
      audio.trackArtist = info.artist;
      audio.trackAlbum = info.album;
      audio.trackYear = info.year;
    } else {
      audio.trackArtist = "";
      audio.trackAlbum = "";
      audio.trackYear = "";
    }
    audio.trackShoutcast = "";
    audio.trackDescription = val$item.description;
    audio.describeTrack();
    audio.showingTrackInfo = true;
    audio.prepareTrackInfo();
    audio.showDialog(2);
  }
}
