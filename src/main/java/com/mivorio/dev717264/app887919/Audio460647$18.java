/*
 * Shows dialog 2 for one AudioItem with only its title and description; artist, album, year and
 * shoutcast are cleared. Dialog 3 is removed and the progress dialog hidden first.
 */
package com.mivorio.dev717264.app887919;

final class Audio460647$18 implements Runnable {
    final com.mivorio.dev717264.app887919.Audio460647 this$0;
    final com.mivorio.dev717264.app887919.AudioItem val$item;
    
    Audio460647$18(final com.mivorio.dev717264.app887919.Audio460647 this$0, final com.mivorio.dev717264.app887919.AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.hideProgressDialog();
        // Here prepareTrackInfoDialog runs before the fields are filled, while Audio460647$17
        // calls it after resetTrackInfoDialog.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoDialog();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
