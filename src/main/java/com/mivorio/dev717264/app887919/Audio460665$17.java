/*
 * Callback for one AudioItem's track info lookup: it closes dialog 3, fills the activity's track
 * fields from the item and the returned info, then shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460665$17 implements TrackInfoListener {
   final Audio460665 audio;
   final AudioItem val$item;

   Audio460665$17(Audio460665 audio, AudioItem item) {
      this.audio = audio;
      this.val$item = item;
   }

   @Override
   public final void onLoaded(TrackInfo info) {
      this.audio.removeDialog(3);
      this.audio.resetTrackInfo();
      this.audio.trackTitle = this.val$item.title;
      // A null info leaves artist, album and year as empty strings instead of null.
      if(info != null) {
         this.audio.trackArtist = info.artist;
         this.audio.trackAlbum = info.album;
         this.audio.trackYear = info.year;
      } else {
         this.audio.trackArtist = "";
         this.audio.trackAlbum = "";
         this.audio.trackYear = "";
      }

      this.audio.trackComment = "";
      this.audio.trackUrl = this.val$item.url;
      this.audio.refreshTrackViews();
      // The loaded flag is set before prepareTrackInfoDialog runs and before the dialog is shown.
      this.audio.trackInfoLoaded = true;
      this.audio.prepareTrackInfoDialog();
      this.audio.showDialog(2);
   }
}
