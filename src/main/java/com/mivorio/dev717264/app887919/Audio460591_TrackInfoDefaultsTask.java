/*
 * Shows dialog 2 for one item with no fetched metadata, removing dialog 3 first and resetting the
 * screen's track info.
 */
package com.mivorio.dev717264.app887919;

/**
 * The fallback used when no track info is available: it shows the item's own title and description
 * with the other fields blank.
 */
final class Audio460591_TrackInfoDefaultsTask implements Runnable {
   final Audio460591 outer;
   final AudioItem item;

   Audio460591_TrackInfoDefaultsTask(Audio460591 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.resetTrackInfo();
      // Unlike the listener path, prepareTrackInfoDialog runs before the fields are filled in.
      this.outer.prepareTrackInfoDialog();
      // Title and description are copied from the item as is, so a null there reaches the screen.
      this.outer.trackInfoTitle = this.item.title;
      // Artist, album, year and Shoutcast get empty strings, never null.
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.updateTrackInfoViews();
      // showingTrackInfo is set after the views update and just before showDialog(2).
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
