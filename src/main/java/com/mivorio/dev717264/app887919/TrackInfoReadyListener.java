/*
 * Handles a track-info lookup result for one AudioItem: it removes dialog 3, fills the owner's
 * trackInfo fields, marks them as showing and opens dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class TrackInfoReadyListener implements TrackInfoTask.Listener {
   final AudioItem item;
   final Audio460738 owner;

   TrackInfoReadyListener(Audio460738 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackMetadata info) {
      this.owner.removeDialog(3);
      this.owner.trackInfoTitle = this.item.title;
      // A null result blanks artist, album and year. Title and description always come from the
      // item, and the Shoutcast field is always blank.
      if(info != null) {
         this.owner.trackInfoArtist = info.artist;
         this.owner.trackInfoAlbum = info.album;
         this.owner.trackInfoYear = info.year;
      } else {
         this.owner.trackInfoArtist = "";
         this.owner.trackInfoAlbum = "";
         this.owner.trackInfoYear = "";
      }

      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      this.owner.trackInfoShowing = true;
      this.owner.showDialog(2);
   }
}
