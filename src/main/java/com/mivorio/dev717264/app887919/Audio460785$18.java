/*
 * Removes dialog 3 and shows dialog 2 with track info for the captured item. Only title and
 * description are filled; artist, album, year and shoutcast stay empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460785$18 implements Runnable {

    final Audio460785 this$0;
    final AudioItem val$item;

    Audio460785$18(final Audio460785 activity, final AudioItem item) {
        this.this$0 = activity;
        this.val$item = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfoStrings();
        // Here the view is made visible before the fields are set, the reverse of the order in the
        // TrackInfo callback.
        this.this$0.makeTrackInfoVisible();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.clearAlbumArt();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
