/*
 * When track info for one AudioItem arrives, fills an Audio460760's track-info fields, then
 * removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460760$17 implements TrackInfoListener
{
   final Audio460760 this$0 ;
   final AudioItem item ;

   Audio460760$17( Audio460760 audio , AudioItem item )
   {
      this.this$0 = audio ;
      this.item = item ;
   }

   @Override
   public final void onTrackInfoLoaded( TrackInfo trackInfo )
   {
      this.this$0.removeDialog( 3 ) ;
      Audio460760.access$4900( this.this$0 ) ;
      this.this$0.trackInfoTitle = this.item.title ;
      // A null result still shows the dialog, with artist, album and year blank; the title and
      // description always come from the item.
      if ( trackInfo != null )
      {
         this.this$0.trackInfoArtist    = trackInfo.artist ;
         this.this$0.trackInfoAlbum     = trackInfo.album ;
         this.this$0.trackInfoYear      = trackInfo.year ;
      }
      else
      {
         this.this$0.trackInfoArtist    = "" ;
         this.this$0.trackInfoAlbum     = "" ;
         this.this$0.trackInfoYear      = "" ;
      }
      this.this$0.trackInfoShoutcast   = "" ;
      this.this$0.trackInfoDescription = this.item.description ;
      Audio460760.access$4700( this.this$0 ) ;
      // Marked available just before access$5100 and showDialog, after every field has been
      // filled.
      this.this$0.trackInfoAvailable = true ;
      Audio460760.access$5100( this.this$0 ) ;
      this.this$0.showDialog( 2 ) ;
   }
}
