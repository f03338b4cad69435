package com.mivorio.dev717264.app887919;

final class ShowTrackInfoResultListener
  implements TrackInfoTask.Listener
{
  private final Audio460732 audio;
  private final AudioItem item;

  ShowTrackInfoResultListener(Audio460732 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item; }

  @Override
  public final void onTrackInfo(TrackMetadata track) {
    // A failure records the item's uri in lastBadHtml, so it is not asked again.
    if (track == TrackMetadata.empty())
      this.audio.lastBadHtml = this.item.uri;
    this.audio.showTrackInfo(this.item, track);
  }
}
