/*
 * Shows dialog 2 with only the captured item's title and description after removing dialog 3 and
 * clearing the owner's track-info fields. Artist, album, year and the shoutcast field are set
 * empty. The views are refreshed once the fields are set.
 */
package com.mivorio.dev717264.app887919;

final class Audio460635$18 implements Runnable {
    final Audio460635 this$0;
    final AudioItem val$item;

    Audio460635$18(Audio460635 audio460635, AudioItem audioItem) {
        this.this$0 = audio460635;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        this.this$0.updateTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
