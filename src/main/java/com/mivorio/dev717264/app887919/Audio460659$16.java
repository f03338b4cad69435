/*
 * A result listener for loading the captured item's track. On success it passes the item and its
 * metadata to Audio460659.access$3100. On error it keeps the html in lastBadHtml, but only for
 * codes -3 and -1.
 */
package com.mivorio.dev717264.app887919;

final class Audio460659$16
  implements TrackLoader.ResultListener
{
  final Audio460659 this$0;
  final AudioItem val$item;

  Audio460659$16(Audio460659 audio, AudioItem item)
  {
    this.this$0 = audio;
    this.val$item = item;
  }

  @Override
  public final void onTrackLoaded(TrackMetadata metadata)
  {
    Audio460659.access$3100(this.this$0, this.val$item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
    {
      this.this$0.lastBadHtml = html;
    }
  }
}
