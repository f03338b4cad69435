/*
 * Shows the track info dialog for one AudioItem with only its title and URL; every other field is
 * empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460665$18 implements Runnable {
   final Audio460665 audio;
   final AudioItem val$item;

   Audio460665$18(Audio460665 audio, AudioItem item) {
      this.audio = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      this.audio.resetTrackInfo();
      // Unlike the lookup callback, this one runs prepareTrackInfoDialog before the fields are
      // filled and before the loaded flag is set.
      this.audio.prepareTrackInfoDialog();
      this.audio.trackTitle = this.val$item.title;
      this.audio.trackArtist = "";
      this.audio.trackAlbum = "";
      this.audio.trackYear = "";
      this.audio.trackComment = "";
      this.audio.trackUrl = this.val$item.url;
      this.audio.refreshTrackViews();
      this.audio.trackInfoLoaded = true;
      this.audio.showDialog(2);
   }
}
