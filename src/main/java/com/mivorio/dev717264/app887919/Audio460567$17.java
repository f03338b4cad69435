/*
 * When track info for an AudioItem arrives, removes dialog 3, fills the owning Audio460567's
 * trackInfo fields and shows dialog 2 with showingTrackInfo set.
 */
package com.mivorio.dev717264.app887919;

final class Audio460567$17
implements TrackInfoListener {
    final /* synthetic */ Audio460567 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio460567$17(Audio460567 audio460567, AudioItem audioItem) {
        this.this$0 = audio460567;
        this.val$item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio460567.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null result clears artist, album and year to empty strings so values from an earlier
        // track are not shown; title and description always come from the item.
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
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio460567.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio460567.access$5100(this.this$0);
        this.this$0.showDialog(2);
    }
}
