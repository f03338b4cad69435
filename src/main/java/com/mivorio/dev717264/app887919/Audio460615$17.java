/*
 * Track-info callback that removes dialog 3, fills the activity's trackInfo fields from the item
 * and the result, sets showingTrackInfo and shows dialog 2. The access$ calls run at fixed points
 * between these steps.
 */
package com.mivorio.dev717264.app887919;

final class Audio460615$17 implements TrackInfoListener {
   final Audio460615 audio;
   final AudioItem item;
   
   Audio460615$17(Audio460615 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.audio.removeDialog(3);
      Audio460615.access$4900(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      // A null result sets artist, album and year to empty strings rather than null.
      if(trackInfo != null) {
         this.audio.trackInfoArtist = trackInfo.artist;
         this.audio.trackInfoAlbum = trackInfo.album;
         this.audio.trackInfoYear = trackInfo.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio460615.access$4700(this.audio);
      this.audio.showingTrackInfo = true;
      Audio460615.access$5100(this.audio);
      this.audio.showDialog(2);
   }
}
