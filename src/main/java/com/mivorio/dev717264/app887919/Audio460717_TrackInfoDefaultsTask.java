/*
 * A Runnable that fills Audio460717's track-info fields for an item without fetched details, then
 * shows dialog 2. It only removes dialog 3, assigns fields and sets the flag. It makes no
 * resetTrackInfo, updateTrackInfoViews or prepareTrackInfoDialog call, unlike the defaults tasks
 * of other screens.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows track info for an item with no looked-up details. Only title and description are filled
 * in.
 */
final class Audio460717_TrackInfoDefaultsTask implements Runnable {
   final Audio460717 activity;
   final AudioItem item;

   Audio460717_TrackInfoDefaultsTask(Audio460717 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run() {
      this.activity.removeDialog(3);
      this.activity.trackInfoTitle = this.item.title;
      // Blanked so that no values from a previous track remain in dialog 2.
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // The flag is set just before showDialog(2), after every field is assigned.
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
