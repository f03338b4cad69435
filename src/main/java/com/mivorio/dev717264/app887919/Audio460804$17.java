/*
 * Receives track info for one AudioItem and fills the outer Audio460804's track fields before
 * showing its track info dialog. Title and description always come from the item, while artist,
 * album and year come from the TrackInfo or become empty strings when it is null.
 */
package com.mivorio.dev717264.app887919;

final class Audio460804$17 implements TrackInfoListener {
    final /* synthetic */ Audio460804 this$1;
    final /* synthetic */ AudioItem val$item;

    Audio460804$17(final  Audio460804 this$1, final AudioItem val$item) {
        this.this$1 = this$1;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$1.removeDialog(3);
        this.this$1.setOverrides();
        this.this$1.trackTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$1.trackArtist = trackInfo.artist;
            this.this$1.trackAlbum = trackInfo.album;
            this.this$1.trackYear = trackInfo.year;
        }
        else {
            this.this$1.trackArtist = "";
            this.this$1.trackAlbum = "";
            this.this$1.trackYear = "";
        }
        this.this$1.trackShoutcast = "";
        this.this$1.trackDescription = this.val$item.description;
        // The fields are filled before createKiiPost and setTrackInfo run, and dialog 2 is shown
        // only after that, once dialog 3 has been removed.
        this.this$1.createKiiPost();
        this.this$1.showingTrackInfo = true;
        this.this$1.setTrackInfo();
        this.this$1.showDialog(2);
    }
}
