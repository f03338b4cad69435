/*
 * Forwards fetched track metadata to the owner's showTrackInfo, first recording the item's URI in
 * lastBadHtml when the metadata is the very empty() instance.
 */
package com.mivorio.dev717264.app887919;

final class TrackInfoLoadListener implements TrackInfoTask.Listener {
   final AudioItem item;
   final Audio460738 owner;

   TrackInfoLoadListener(Audio460738 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata metadata) {
      if(metadata == TrackMetadata.empty()) {
         this.owner.lastBadHtml = this.item.uri;
      }
      this.owner.showTrackInfo(this.item, metadata);
   }
}
