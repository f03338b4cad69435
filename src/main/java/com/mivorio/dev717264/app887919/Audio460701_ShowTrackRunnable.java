/*
 * Runnable that fills the owner's track fields from an AudioItem alone: it keeps the item's title
 * and URL, leaves track title, artist, album and extra empty, then refreshes the view and shows
 * dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460701_ShowTrackRunnable implements Runnable {
  final Audio460701 owner;
  final AudioItem item;

  Audio460701_ShowTrackRunnable(Audio460701 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

    @Override
    public final void run() {
// trackReady is set only after the fields and view are updated, just before dialog 2 is shown.
owner.removeDialog(3); Audio460701.resetTrackState(owner); Audio460701.clearTrackDetails(owner); owner.itemTitle = item.title; owner.trackTitle = ""; owner.trackArtist = ""; owner.trackAlbum = ""; owner.trackExtra = ""; owner.itemUrl = item.url; Audio460701.updateTrackView(owner); owner.trackReady = true; owner.showDialog(2);     }
}
