/*
 * Shows dialog 2 for an AudioItem with no looked-up details: removes dialog 3, keeps only the
 * item's title and description, and sets every other trackInfo field to an empty string.
 */
package com.mivorio.dev717264.app887919;

final class Audio460604$18 implements Runnable
{
   final Audio460604 activity;
   final AudioItem item;

   Audio460604$18(Audio460604 activity, AudioItem item)
   {
      this.activity = activity;
      this.item = item;
   }

   @Override
   public final void run()
   {
      this.activity.removeDialog(3);
      Audio460604.access$4900(this.activity);
      // Unlike Audio460604$17, access$5100 runs here before the fields are filled and before
      // showingTrackInfo is set to true.
      Audio460604.access$5100(this.activity);
      this.activity.trackInfoTitle = this.item.title;
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
      this.activity.trackInfoShoutcast = "";
      this.activity.trackInfoDescription = this.item.description;
      Audio460604.access$4700(this.activity);
      this.activity.showingTrackInfo = true;
      this.activity.showDialog(2);
   }
}
