/*
 * Gives fetched track info for one item to the screen's showTrackInfo, first saving the item's uri
 * in lastBadHtml if the result is the TrackMetadata.empty() object by reference.
 */
package com.mivorio.dev717264.app887919;

final class Audio460591_StreamInfoListener implements TrackInfoTask.Listener {
   final Audio460591 outer;
   final AudioItem item;

   Audio460591_StreamInfoListener(Audio460591 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata metadata) {
      // A failure keeps the item's uri in lastBadHtml, so it is not asked again.
      if(metadata == TrackMetadata.empty()) {
         this.outer.lastBadHtml = this.item.uri;
      }
      this.outer.showTrackInfo(this.item, metadata);
   }
}
