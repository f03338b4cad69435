/*
 * Relays a track-info result for one item to Audio460717.showTrackInfo. Only when the result is
 * the same object (==) that TrackMetadata.empty() returns does it first store the item's uri in
 * lastBadHtml.
 */
package com.mivorio.dev717264.app887919;

/**
 * Passes track metadata for one item back to the activity.
 */
final class Audio460717_StreamInfoListener implements TrackInfoTask.Listener {
   final Audio460717 activity;
   final AudioItem item;

   Audio460717_StreamInfoListener(Audio460717 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata metadata) {
      // A separate metadata object with blank fields fails this identity test and does not set
      // lastBadHtml.
      if(metadata == TrackMetadata.empty()) {
         this.activity.lastBadHtml = this.item.uri;
      }
      this.activity.showTrackInfo(this.item, metadata);
   }
}
