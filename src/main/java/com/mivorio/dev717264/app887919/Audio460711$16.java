/*
 * Handles the result of looking up one track's metadata: on success it shows the metadata on
 * audio, and for error codes -3 or -1 it stores the response in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460711$16 implements TrackLoader.ResultListener {
  final Audio460711 audio;
  final AudioItem track;

  Audio460711$16(Audio460711 audio, AudioItem track) {
    this.audio = audio;
    this.track = track;
  }
  
  @Override
  public final void onResultError(String response, int errorCode) {
    if (errorCode == -3 || errorCode == -1)
      this.audio.lastBadHtml = response; 
  }
  
  @Override
  public final void onResultReceived(TrackMetadata metadata) {
    this.audio.showTrackInfo(this.track, metadata);
  }
}
