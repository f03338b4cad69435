/*
 * Handles a finished track-info lookup for one AudioItem: removes dialog 3, fills the activity's
 * trackInfo fields from the item and the lookup result, sets showingTrackInfo and then shows
 * dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460604$17 implements TrackInfoListener
{
   final Audio460604 activity;
   final AudioItem item;

   Audio460604$17(Audio460604 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void onTrackInfoLoaded(TrackInfo info)
   {
      this.activity.removeDialog(3);
      Audio460604.access$4900(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      // A null result still reaches showDialog(2), but artist, album and year become empty
      // strings, so values from an earlier item are not shown.
      if (info != null)
      {
         this.activity.trackInfoArtist = info.artist;
         this.activity.trackInfoAlbum = info.album;
         this.activity.trackInfoYear = info.year;
      } else {
         this.activity.trackInfoArtist = "";
         this.activity.trackInfoAlbum = "";
         this.activity.trackInfoYear = "";
      }

      // The shoutcast field is cleared on both branches.
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio460604.access$4700(this.activity);
      this.activity.showingTrackInfo = true;
      Audio460604.access$5100(this.activity);
      this.activity.showDialog(2);
   }
}
