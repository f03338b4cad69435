package com.mivorio.dev717264.app887919;

final class Audio460599$16
  implements StreamInfoTask.LoadListener
{
  final Audio460599 audio;
  final AudioItem item;

  Audio460599$16(Audio460599 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoadError(String html, int errorCode)
  {
    // Only these two codes keep the returned html in lastHtml. Any other code discards it.
    if ((errorCode == -3) || (errorCode == -1))
      this.audio.lastHtml = html;
  }

  @Override
  public final void onLoaded(TrackMetadata metadata)
  {
    Audio460599.access$3100(this.audio, this.item, metadata);
  }
}
