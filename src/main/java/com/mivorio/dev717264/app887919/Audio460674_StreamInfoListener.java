/*
 * Forwards one AudioItem's metadata result to Audio460674.showTrackInfo. The outer field, declared
 * last, is assigned in the constructor, so it is set before any callback can run.
 */
package com.mivorio.dev717264.app887919;

/**
 * Result listener for one AudioItem's metadata load.
 */
final class Audio460674_StreamInfoListener implements TrackInfoTask.Listener
{

  final AudioItem item;

  @Override
  public final void onTrackInfo(TrackMetadata info)
  {
    // A failure stores the item's uri, so it is not asked again.
    if (info == TrackMetadata.empty())
    {
      // Reached only for the exact object TrackMetadata.empty() returns, because == compares
      // references.
      outer.lastBadHtml = item.uri;
    }
    // Runs for failures too, so showTrackInfo also receives the empty result.
    outer.showTrackInfo(item, info);
  }

  Audio460674_StreamInfoListener(Audio460674 audio, AudioItem audioItem)
  {
	  this.outer = audio;
	  item = audioItem;
  }
  
  final Audio460674 outer;
}
