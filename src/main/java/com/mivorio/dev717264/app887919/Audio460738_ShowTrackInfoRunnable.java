/*
 * Fallback track-info view for screen 460738, built from the AudioItem alone. It writes the
 * owner's trackInfo fields, raises trackInfoShowing and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460738_ShowTrackInfoRunnable implements Runnable {
   final AudioItem item;
   final Audio460738 owner;

   Audio460738_ShowTrackInfoRunnable(Audio460738 owner, AudioItem item) {
      this.owner = owner;
      this.item = item;
   }

   @Override
   public final void run() {
      // Shows only the item's own title and description; artist, album, year and the shoutcast
      // field are set to empty strings.
      this.owner.removeDialog(3);
      // Title and description come straight from the item; nothing is read from metadata on this
      // path.
      this.owner.trackInfoTitle = this.item.title;
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
      this.owner.trackInfoShoutcast = "";
      this.owner.trackInfoDescription = this.item.description;
      // The flag is set before showDialog(2) is called.
      this.owner.trackInfoShowing = true;
      this.owner.showDialog(2);
   }
}
