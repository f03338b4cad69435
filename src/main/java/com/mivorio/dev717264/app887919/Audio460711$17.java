/*
 * Handles loaded track info: it closes dialog 3, fills audio's track info fields, then shows
 * dialog 2. Title and description always come from the track. A null trackInfo leaves artist,
 * album and year empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460711$17 implements TrackInfoListener {
  final Audio460711 audio;
  final AudioItem track;

  Audio460711$17(Audio460711 audio, AudioItem track) {
    this.audio = audio;
    this.track = track;
  }
  
  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo) {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.track.title;
    if (trackInfo != null) {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    } else {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    } 
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.track.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.refreshTrackInfo();
    this.audio.showDialog(2);
  }
}
