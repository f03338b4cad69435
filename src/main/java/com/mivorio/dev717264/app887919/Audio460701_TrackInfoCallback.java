/*
 * TrackInfoListener that removes dialog 3, resets the owner's track state and fills it from the
 * AudioItem plus the returned TrackInfo, then refreshes the view, sets trackReady and shows dialog
 * 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460701_TrackInfoCallback implements TrackInfoListener {
  final Audio460701 owner;
  final AudioItem item;

  Audio460701_TrackInfoCallback(Audio460701 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

    @Override
    public final void onTrackInfo(TrackInfo track) {
// A null TrackInfo still opens dialog 2, with empty title, artist and album; here
// clearTrackDetails runs after the view update.
owner.removeDialog(3); Audio460701.resetTrackState(owner); owner.itemTitle = item.title; if(track != null){ owner.trackTitle = track.title; owner.trackArtist = track.artist; owner.trackAlbum = track.album; } else { owner.trackTitle = ""; owner.trackArtist = ""; owner.trackAlbum = ""; } owner.trackExtra = ""; owner.itemUrl = item.url; Audio460701.updateTrackView(owner); owner.trackReady = true; Audio460701.clearTrackDetails(owner); owner.showDialog(2);     }
}
