/*
 * Relays a stream-info lookup result for one AudioItem to Audio460695.showTrackInfo, and first
 * records the item's uri in lastBadHtml when the result is the empty metadata.
 */
package com.mivorio.dev717264.app887919;

final class Audio460695_StreamInfoListener implements TrackInfoTask.Listener
{
   final Audio460695 outer;

   final AudioItem item;

   /**
    * Both references are fixed at construction, so a later callback still reports this item.
    */
   Audio460695_StreamInfoListener(Audio460695 outer, AudioItem item)
   {
      super();
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata metadata)
   {
      // Keep the item's uri for a failed load, so it is not asked again
      if(metadata == TrackMetadata.empty())
         outer.lastBadHtml = item.uri;
      // Passes the item this listener was created for, together with the loaded metadata.
      outer.showTrackInfo(item, metadata);
   }
}
