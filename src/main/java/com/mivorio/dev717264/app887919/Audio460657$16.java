package com.mivorio.dev717264.app887919;

final class Audio460657$16
  implements StreamInfoTask.LoadListener
{
  final Audio460657 audio;
  final AudioItem item;

  Audio460657$16(Audio460657 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onLoaded(TrackMetadata trackMetadata)
  {
    this.audio.showTrackMetadata(this.item, trackMetadata);
  }

  @Override
  public final void onError(String html, int errorType)
  {
    // Only error types -3 and -1 keep the returned html; other errors leave lastHtml unchanged.
    if ((errorType == -3) || (errorType == -1))
      this.audio.lastHtml = html;
  }
}
