/*
 * Fills the activity's track-info fields for one AudioItem when a TrackInfo arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item, while artist,
 * album and year come from trackInfo or become empty strings when it is null.
 */
package com.mivorio.dev717264.app887919;

final class Audio460623$17 implements TrackInfoListener {
   // $FF: synthetic field
   final Audio460623 this$0;
   // $FF: synthetic field
   final AudioItem val$item;

   Audio460623$17(Audio460623 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Audio460623.clearTrackInfo(this.this$0);
      this.this$0.trackInfoTitle = this.val$item.title;
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      // The shoutcast field is always blank for an item result.
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      // The views are refreshed from the new fields before showingTrackInfo is set and the state
      // reset runs.
      Audio460623.updateTrackInfoViews(this.this$0);
      this.this$0.showingTrackInfo = true;
      Audio460623.resetTrackInfoState(this.this$0);
      this.this$0.showDialog(2);
   }
}
