/*
 * Shows dialog 2 for one AudioItem using only its title and description, with artist, album, year
 * and shoutcast blanked, after removing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460623$18 implements Runnable {
   // $FF: synthetic field
   final Audio460623 this$0;
   // $FF: synthetic field
   final AudioItem val$item;

   Audio460623$18(Audio460623 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      Audio460623.clearTrackInfo(this.this$0);
      // Unlike the TrackInfo listener, the state reset here runs before the fields are filled, not
      // after the views are updated.
      Audio460623.resetTrackInfoState(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      Audio460623.updateTrackInfoViews(this.this$0);
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
