/*
 * Forwards stream metadata for one audio item back to the owning activity, and keeps the HTML of
 * responses whose status code is -3 or -1 in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460698$16 implements StreamInfoTask.LoadListener {
  final Audio460698 audio;
  final AudioItem item;

  Audio460698$16(Audio460698 audio, AudioItem item) {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata) {
    Audio460698.access$3100(audio, item, metadata);
  }

  @Override
  public final void onResponse(String html, int statusCode) {
    if (statusCode == -3 || statusCode == -1) {
      audio.lastBadHtml = html;
    }
  }
}
