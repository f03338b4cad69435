/*
 * Fills the Audio460607 track-info fields for one AudioItem from a TrackInfo result and shows
 * dialog 2, after removing dialog 3 and calling access$4900. Title and description always come
 * from the item. Artist, album and year come from trackInfo, or become empty strings when it is
 * null.
 */
package com.mivorio.dev717264.app887919;

final class Audio460607$17 implements TrackInfoListener {
    final /* synthetic */ Audio460607 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio460607$17(final Audio460607 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio460607.access$4900(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, and access$4700 runs only after every field is
        // set.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio460607.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio460607.access$5100(this.this$0);
        this.this$0.showDialog(2);
    }
}
