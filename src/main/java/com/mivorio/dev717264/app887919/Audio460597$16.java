/*
 * Receives the track loader's results for one AudioItem and passes the loaded metadata, with that
 * item, to Audio460597.access$3100.
 */
package com.mivorio.dev717264.app887919;

final class Audio460597$16
  implements TrackLoader.ResultListener
{
  final Audio460597 this$0;
  final AudioItem item;

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    Audio460597.access$3100(this$0, item, metadata);
  }

  @Override
  public final void onError(String message, int code)
  {
    // Only codes -3 and -1 store the message in trackInfoError; any other error code is ignored.
    if ((code == -3) || (code == -1))
      this$0.trackInfoError = message;
  }

  Audio460597$16(Audio460597 audio460597, AudioItem item)
  {
    this$0 = audio460597;
    this.item = item;
  }
}
