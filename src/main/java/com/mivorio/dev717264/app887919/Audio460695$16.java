package com.mivorio.dev717264.app887919;

final class Audio460695$16 implements StreamInfoTask.LoadListener
{
   final Audio460695 outer;

   final AudioItem item;

   Audio460695$16(Audio460695 outer, AudioItem item)
   {
      super();
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onLoaded(TrackMetadata metadata)
   {
      // Passes the item this listener was created for, together with the loaded metadata.
      Audio460695.access$3100(outer, item, metadata);
   }

   @Override
   public final void onError(String html, int errorId)
   {
      // Keep the page text for error codes -3 and -1
      if(errorId == -3 || errorId == -1)
         outer.lastBadHtml = html;
   }
}
