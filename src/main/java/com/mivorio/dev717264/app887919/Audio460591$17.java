package com.mivorio.dev717264.app887919;

final class Audio460591$17 implements TrackInfoListener {
   final Audio460591 outer;
   final AudioItem item;

   Audio460591$17(Audio460591 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      // The same sequence as the Runnable fallback, except that missing track info blanks the
      // artist, album and year.
      this.outer.removeDialog(3);
      Audio460591.access$4900(this.outer);
      this.outer.trackTitle = this.item.title;
      if(trackInfo != null) {
         this.outer.trackArtist = trackInfo.artist;
         this.outer.trackAlbum = trackInfo.album;
         this.outer.trackYear = trackInfo.year;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackYear = "";
      }

      // The Shoutcast field is always cleared, because this path only fills the tag fields.
      this.outer.trackShoutcast = "";
      this.outer.trackDescription = this.item.description;
      Audio460591.access$4700(this.outer);
      this.outer.showingTrackInfo = true;
      Audio460591.access$5100(this.outer);
      // Every track field is set before the dialog is shown.
      this.outer.showDialog(2);
   }
}
