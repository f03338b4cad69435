package com.mivorio.dev717264.app887919;

/**
 * Passes track metadata for one item back to the activity.
 */
final class Audio460717$16 implements TrackLoader.ResultListener {
   final Audio460717 activity;
   final AudioItem item;

   Audio460717$16(Audio460717 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackMetadata(TrackMetadata metadata) {
      Audio460717.access$3100(this.activity, this.item, metadata);
   }

   @Override
   public final void onError(String savedHTML, int code) {
      // Only codes -3 and -1 keep the returned HTML on the activity. Other error codes are ignored
      // here.
      if(code == -3 || code == -1) {
         this.activity.lastBadHtml = savedHTML;
      }

   }
}
