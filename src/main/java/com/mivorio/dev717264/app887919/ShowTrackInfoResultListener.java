package com.mivorio.dev717264.app887919;

final class ShowTrackInfoResultListener
  implements TrackLoader.ResultListener
{
  private final Audio460732 audio;
  private final AudioItem item;

  ShowTrackInfoResultListener(Audio460732 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item; }

  @Override
  public final void onTrackLoaded(TrackMetadata track) {
    Audio460732.access$3100(this.audio, this.item, track);
  }

  @Override
  public final void onError(String message, int statusCode) {
    // Only status codes -3 and -1 record the message. Other errors leave trackInfoError unchanged.
    if ((statusCode == -3) || (statusCode == -1))
      this.audio.trackInfoError = message;
  }
}
