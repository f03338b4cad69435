/*
 * Takes a TrackMetadata result for one item, writes the item's title and description and the
 * result's artist, album and year into Audio460717's fields, and shows dialog 2. Each call does
 * only removeDialog(3), the field assignments, the flag and showDialog(2). It makes no
 * resetTrackInfo, updateTrackInfoViews or prepareTrackInfoDialog call, so dialog 2 relies on these
 * fields alone.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the activity's track-info fields for one item, then shows dialog 2.
 */
final class Audio460717_TrackInfoListener implements TrackInfoTask.Listener {
   final Audio460717 activity;
   final AudioItem item;

   Audio460717_TrackInfoListener(Audio460717 activity, AudioItem item) {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata info) {
      // Dialog 3 is removed before any field changes, so it is gone whether info is null or not.
      this.activity.removeDialog(3);
      // The title is taken from the item in both branches below, never from info.
      this.activity.trackInfoTitle = this.item.title;
      // With no info, artist, album and year become empty strings rather than null.
      if(info != null) {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The Shoutcast field is always cleared, and the description always comes from the item, not
      // from info.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      // Set before showDialog, so the flag is already true when dialog 2 is built.
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
