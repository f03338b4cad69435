/*
 * Fills the track-info fields of the Audio460785 instance from the captured item and the received
 * TrackInfo, then swaps dialog 3 for dialog 2. A null TrackInfo leaves artist, album and year
 * empty, while title and description still come from the item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460785$17 implements TrackInfoListener {

    final Audio460785 this$0;
    final AudioItem val$item;

    Audio460785$17(final Audio460785 activity, final AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        // Cleared first so the assignments below are not wiped.
        this.this$0.clearTrackInfoStrings();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.clearAlbumArt();
        this.this$0.showingTrackInfo = true;
        this.this$0.makeTrackInfoVisible();
        this.this$0.showDialog(2);
    }
}
