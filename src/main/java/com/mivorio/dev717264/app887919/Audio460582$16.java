package com.mivorio.dev717264.app887919;

final class Audio460582$16 implements TrackLoader.ResultListener {
  final Audio460582 audio;
  final AudioItem val$item;

  Audio460582$16(Audio460582 audio460582, AudioItem audioItem) {
    this.audio = audio460582;
    this.val$item = audioItem;
  }

  @Override
  public final void onTrackLoaded(TrackMetadata metadata) {
    audio.showTrackInfo(this.val$item, metadata);
  }

  @Override
  public final void onError(String html, int errorCode) {
    // Only error codes -3 and -1 keep the returned HTML in lastBadHtml. Other codes are ignored.
    if (errorCode == -3 || errorCode == -1) {
      audio.lastBadHtml = html;
    }
  }
}
