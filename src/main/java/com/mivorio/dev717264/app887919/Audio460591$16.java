package com.mivorio.dev717264.app887919;

final class Audio460591$16 implements TrackLoader.ResultListener {
   final Audio460591 outer;
   final AudioItem item;

   Audio460591$16(Audio460591 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onResult(TrackMetadata metadata) {
      Audio460591.access$3100(this.outer, this.item, metadata);
   }

   @Override
   public final void onError(String errorMessage, int errorType) {
      // Only error types -3 and -1 keep the message in lastBadHtml; all other errors are ignored.
      if(errorType == -3 || errorType == -1) {
         this.outer.lastBadHtml = errorMessage;
         return;
      }
   }
}
