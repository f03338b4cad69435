/*
 * Shows dialog 2 for an AudioItem with only its title and description, clearing artist, album,
 * year and shoutcast. It sets the same fields as the null-result path of Audio460567$17, but calls
 * access$5100 before the fields are filled rather than after.
 */
package com.mivorio.dev717264.app887919;

final class Audio460567$18
implements Runnable {
    final /* synthetic */ Audio460567 this$0;
    final /* synthetic */ AudioItem val$item;

    Audio460567$18(Audio460567 audio460567, AudioItem audioItem) {
        this.this$0 = audio460567;
        this.val$item = audioItem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio460567.access$4900(this.this$0);
        Audio460567.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        Audio460567.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
