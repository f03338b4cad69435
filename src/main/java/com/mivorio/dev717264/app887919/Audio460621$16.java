/*
 * Result listener tied to one Audio460621 and AudioItem. Loaded metadata goes to showTrackInfo for
 * that item; on error codes -3 or -1 the html is kept in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev717264.app887919;

final class Audio460621$16
  implements TrackLoader.ResultListener
{
  final Audio460621 audio;
  final AudioItem item;

  Audio460621$16(Audio460621 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = html;
  }
}
