/*
 * Shows track info for one AudioItem when no lookup result is available. It removes dialog 3 and
 * calls access$4900 and access$5100, then fills only the title and description from the item and
 * leaves every other track-info field empty.
 */
package com.mivorio.dev717264.app887919;

final class Audio460607$18 implements Runnable {
    final /* synthetic */ Audio460607 this$0;
    final /* synthetic */ AudioItem val$item;
    
    Audio460607$18(final Audio460607 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio460607.access$4900(this.this$0);
        Audio460607.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        // access$4700 runs after all the fields are set and before dialog 2 is shown.
        Audio460607.access$4700(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
