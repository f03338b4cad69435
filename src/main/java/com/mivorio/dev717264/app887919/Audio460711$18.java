/*
 * Shows dialog 2 with only the track's own title and description, with artist, album, year and
 * shoutcast cleared. Unlike the $17 listener, it calls refreshTrackInfo before filling in the
 * fields.
 */
package com.mivorio.dev717264.app887919;

final class Audio460711$18 implements Runnable {
  final Audio460711 audio;
  final AudioItem track;

  Audio460711$18(Audio460711 audio, AudioItem track) {
    this.audio = audio;
    this.track = track;
  }
  
  @Override
  public final void run() {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.refreshTrackInfo();
    this.audio.trackInfoTitle = this.track.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.track.description;
    this.audio.updateTrackInfoViews();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
