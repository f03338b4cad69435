package com.mivorio.dev717264.app887919;

/**
 * Result listener for one AudioItem's metadata load.
 */
final class Audio460674$16 implements TrackLoader.ResultListener
{

  final AudioItem item;

  @Override
  public final void onError(String result, int errorCode)
  {
    // Only these two codes store the message. Other error codes are dropped.
    if (errorCode == -3
        || errorCode == -1)
    {
      outer.trackInfoError = result;
    }
  }

  @Override
  public final void onTrackLoaded(TrackMetadata info)
  {
    Audio460674.access$3100(outer, item, info);
  }

  Audio460674$16(Audio460674 audio460674_1, AudioItem audioitem1)
  {
	  this.outer = audio460674_1;
	  item = audioitem1;
  }
  
  final Audio460674 outer;
}
