/*
 * Listener for a StreamInfoTask started for one AudioItem: a result shows that item's track info,
 * and a failure with code -3 or -1 keeps the response in lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

final class Audio460665$16 implements StreamInfoTask.LoadListener {
   final Audio460665 audio;
   final AudioItem val$item;

   Audio460665$16(Audio460665 audio, AudioItem item) {
      this.audio = audio;
      this.val$item = item;
   }

   @Override
   public final void onFailure(String response, int code) {
      if(code == -3 || code == -1) {
         this.audio.lastBadHtml = response;
      }

   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      this.audio.showTrackInfo(this.val$item, metadata);
   }
}
