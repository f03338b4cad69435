/*
 * Stream-info callback for one Audio460657 item; it records a failed item's uri and then always
 * calls showTrackInfo.
 */
package com.mivorio.dev717264.app887919;

final class Audio460657_StreamInfoListener
  implements TrackInfoTask.Listener
{
  final Audio460657 audio;
  final AudioItem item;

  Audio460657_StreamInfoListener(Audio460657 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackMetadata trackMetadata)
  {
    // A failure keeps the item's uri in lastBadHtml, so it is not asked again.
    if (trackMetadata == TrackMetadata.empty())
      this.audio.lastBadHtml = this.item.uri;
    // The check above uses ==, so only the very object from TrackMetadata.empty() counts.
    this.audio.showTrackInfo(this.item, trackMetadata);
  }
}
