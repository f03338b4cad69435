/*
 * Forwards fetched track info for one item to the screen's showTrackInfo. Before that, it saves
 * the item's uri to lastBadHtml when the result is the exact TrackMetadata.empty() object.
 */
package com.mivorio.dev717264.app887919;

final class Audio460582_StreamInfoListener implements TrackInfoTask.Listener {
  final Audio460582 audio;
  final AudioItem item;

  Audio460582_StreamInfoListener(Audio460582 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata metadata) {
    // A failure keeps the item's uri in lastBadHtml, so it is not asked again.
    if (metadata == TrackMetadata.empty()) {
      audio.lastBadHtml = this.item.uri;
    }
    audio.showTrackInfo(this.item, metadata);
  }
}
