package com.mivorio.dev717264.app887919;

/**
 * The fallback used when no track info is available: it shows the item's own title and description
 * with the other fields blank.
 */
final class Audio460591$18 implements Runnable {
   final Audio460591 outer;
   final AudioItem item;

   Audio460591$18(Audio460591 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Audio460591.access$4900(this.outer);
      // Unlike the listener path, access$5100 runs before the fields are filled in.
      Audio460591.access$5100(this.outer);
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
      this.outer.trackShoutcast = "";
      this.outer.trackDescription = this.item.description;
      Audio460591.access$4700(this.outer);
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
