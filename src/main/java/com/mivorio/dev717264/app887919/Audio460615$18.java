/*
 * Runnable that shows track info using only the item. It removes dialog 3, takes title and
 * description from the item, blanks artist, album, year and shoutcast, sets showingTrackInfo and
 * shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460615$18 implements Runnable {
   final Audio460615 audio;
   final AudioItem item;
   
   Audio460615$18(Audio460615 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      this.audio.removeDialog(3);
      Audio460615.access$4900(this.audio);
      // Unlike the $17 listener, access$5100 runs here before the fields are set.
      Audio460615.access$5100(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio460615.access$4700(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
