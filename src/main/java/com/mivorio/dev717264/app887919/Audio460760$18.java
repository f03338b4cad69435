/*
 * Fills an Audio460760's track-info fields from one AudioItem alone, leaving artist, album, year
 * and shoutcast blank, and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460760$18 implements Runnable {
   final Audio460760 this$0 ;
   final AudioItem item ;

   Audio460760$18( Audio460760 audio , AudioItem item )
   {
      this.this$0 = audio ;
      this.item = item ;
   }

   @Override
   public final void run()
   {
      // Show the track name, but no other track metadata
      this.this$0.removeDialog( 3 ) ;
      Audio460760.access$4900( this.this$0 ) ;
      // Unlike the TrackInfoListener path, access$5100 runs here before the fields are filled
      // rather than after.
      Audio460760.access$5100( this.this$0 ) ;
      this.this$0.trackInfoTitle        = this.item.title ;
      this.this$0.trackInfoArtist       = "" ;
      this.this$0.trackInfoAlbum        = "" ;
      this.this$0.trackInfoYear         = "" ;
      this.this$0.trackInfoShoutcast    = "" ;
      this.this$0.trackInfoDescription  = this.item.description ;
      Audio460760.access$4700( this.this$0 ) ;
      this.this$0.trackInfoAvailable = true ;
      this.this$0.showDialog( 2 ) ;
   }
}
