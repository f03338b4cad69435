/*
 * Passes stream-info results for one AudioItem back to an Audio460760: loaded metadata goes to
 * access$3100 with that item, and some errors record their text.
 */
package com.mivorio.dev717264.app887919;

final class Audio460760$16 implements StreamInfoTask.LoadListener {
   final Audio460760 this$0 ;
   final AudioItem item ;

   Audio460760$16( Audio460760 audio , AudioItem item )
   {
      this.this$0 = audio ;
      this.item = item ;
   }

   @Override
   public final void onMetadataLoaded( TrackMetadata metadata )
   {
      Audio460760.access$3100( this.this$0 , this.item, metadata );
   }

   @Override
   public final void onError( String text , int errorCode )
   {
      // Only codes -3 and -1 keep the text in lastBadHtml; any other error is ignored.
      if ( ( errorCode == -3 ) || ( errorCode == -1 ) )
         this.this$0.lastBadHtml = text ;
   }
}
