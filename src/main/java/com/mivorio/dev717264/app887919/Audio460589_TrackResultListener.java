/*
 * Forwards loaded metadata for the bound item to updateTrackMetadata. On error, the string goes to
 * lastFailedUrl only for codes -3 and -1; otherwise lastFailedUrl stays unchanged.
 */
package com.mivorio.dev717264.app887919;

final class Audio460589_TrackResultListener implements TrackLoader.ResultListener
{
  final Audio460589 audio;
  final AudioItem item;

  Audio460589_TrackResultListener(final Audio460589 audio, final AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadata(final TrackMetadata trackMetadata)
  {
    audio.updateTrackMetadata(item, trackMetadata);
  }

  @Override
  public final void onError(final String trackUrl, final int responseCode)
  {
    if (responseCode == -3 || responseCode == -1)
    {
      audio.lastFailedUrl = trackUrl;
    }
  }
}
