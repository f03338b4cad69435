/*
 * Result listener for one AudioItem's track load: it passes metadata to
 * Audio460623.onTrackMetadataLoaded with the activity and the item, and for error codes -3 and -1
 * it keeps the error string in lastBadHtml, while other errors are dropped.
 */
package com.mivorio.dev717264.app887919;

final class Audio460623$16 implements TrackLoader.ResultListener {
   // $FF: synthetic field
   final Audio460623 this$0;
   // $FF: synthetic field
   final AudioItem val$item;

   Audio460623$16(Audio460623 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackMetadata(TrackMetadata metadata) {
      Audio460623.onTrackMetadataLoaded(this.this$0, this.val$item, metadata);
   }

   @Override
   public final void onError(String errorString, int errorCode) {
      if(errorCode == -3 || errorCode == -1) {
         this.this$0.lastBadHtml = errorString;
      }

   }
}
