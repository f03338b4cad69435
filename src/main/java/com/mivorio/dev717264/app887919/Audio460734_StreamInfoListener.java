/*
 * Stream-lookup callback for one AudioItem. It compares the result by reference with
 * TrackMetadata.empty(), so only that exact instance counts as a failure. On a failure it writes
 * the item's uri to lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460734_StreamInfoListener
  implements TrackInfoTask.Listener
{
  final Audio460734 audio;
  final AudioItem item;

  Audio460734_StreamInfoListener(Audio460734 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata)
  {
    // A failure stores the item's uri in lastBadHtml, so the stream is not asked again.
    if (metadata == TrackMetadata.empty())
      this.audio.lastBadHtml = this.item.uri;
    // Runs for every result, including the empty one.
    this.audio.showTrackInfo(this.item, metadata);
  }
}
