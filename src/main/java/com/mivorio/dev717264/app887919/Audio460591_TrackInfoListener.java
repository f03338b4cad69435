/*
 * Listener bound to one Audio460591 and one AudioItem. On a result it closes dialog 3, resets the
 * activity's track fields and refills them from the item and the metadata. It then refreshes the
 * views and prepares and shows dialog 2. The activity's fields are the state shared with the
 * dialog, so all of them are assigned before showDialog(2).
 */
package com.mivorio.dev717264.app887919;

final class Audio460591_TrackInfoListener implements TrackInfoTask.Listener {
   final Audio460591 outer;
   final AudioItem item;

   Audio460591_TrackInfoListener(Audio460591 outer, AudioItem item) {
      this.outer = outer;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata trackInfo) {
      // The same sequence as the Runnable fallback, except that missing track info blanks the
      // artist, album and year.
      this.outer.removeDialog(3);
      // Reset runs before any assignment, so any field this listener never sets starts from the
      // reset state.
      this.outer.resetTrackInfo();
      this.outer.trackInfoTitle = this.item.title;
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared, because this path only fills the tag fields.
      this.outer.trackInfoShoutcast = "";
      // The description always comes from the item, never from the metadata.
      this.outer.trackInfoDescription = this.item.description;
      this.outer.updateTrackInfoViews();
      this.outer.showingTrackInfo = true;
      this.outer.prepareTrackInfoDialog();
      // Every track field is set before the dialog is shown.
      this.outer.showDialog(2);
   }
}
