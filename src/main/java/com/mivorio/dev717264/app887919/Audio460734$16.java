package com.mivorio.dev717264.app887919;

final class Audio460734$16
  implements StreamInfoTask.LoadListener
{
  final Audio460734 audio;
  final AudioItem item;

  Audio460734$16(Audio460734 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    Audio460734.access$3100(this.audio, this.item, metadata);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 store the message in streamErrorMessage. All other codes are ignored.
    if ((code != -3) && (code != -1))
      return;
    this.audio.streamErrorMessage = message;
  }
}
