/*
 * Load listener for one item. onLoaded passes the item and its metadata to
 * Audio460615.access$3100. onError stores the message in lastBadHtml only for codes -3 and -1 and
 * ignores all others.
 */
package com.mivorio.dev717264.app887919;

final class Audio460615$16 implements StreamInfoTask.LoadListener {
   final Audio460615 audio;
   final AudioItem item;
   
   Audio460615$16(Audio460615 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackMetadata metadata) {
      Audio460615.access$3100(this.audio, this.item, metadata);
   }

   @Override
   public final void onError(String errorMessage, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.audio.lastBadHtml = errorMessage;
      }

   }
}
