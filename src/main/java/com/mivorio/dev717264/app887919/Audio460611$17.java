package com.mivorio.dev717264.app887919;

/**
 * Fills the Audio460611 track-info fields for one item, with empty artist, album and year when
 * trackInfo is null, then swaps dialog 3 for dialog 2.
 */
final class Audio460611$17 implements TrackInfoListener {
    final Audio460611 this$0;
    final AudioItem val$item;

    Audio460611$17(Audio460611 audio460611, AudioItem audioItem) {
        this.this$0 = audio460611;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideTrackInfoLoading();
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        // The description always comes from the item, not from trackInfo.
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.refreshTrackInfo();
        // Marked as showing before the state reset and before dialog 2 opens.
        this.this$0.showingTrackInfo = true;
        this.this$0.resetTrackInfoState();
        this.this$0.showDialog(2);
    }
}
