/*
 * Runnable fallback for one AudioItem that shows track info built only from the item's title and
 * description, with artist, album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev717264.app887919;

final class Audio460804$18 implements Runnable {
    final /* synthetic */ com.mivorio.dev717264.app887919.Audio460804 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio460804$18(final com.mivorio.dev717264.app887919.Audio460804 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.setOverrides();
        // setTrackInfo runs here before the fields are assigned, while the TrackInfoListener path
        // calls it after them.
        this.this$0.setTrackInfo();
        this.this$0.trackTitle = this.val$item.title;
        this.this$0.trackArtist = "";
        this.this$0.trackAlbum = "";
        this.this$0.trackYear = "";
        this.this$0.trackShoutcast = "";
        this.this$0.trackDescription = this.val$item.description;
        this.this$0.createKiiPost();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
