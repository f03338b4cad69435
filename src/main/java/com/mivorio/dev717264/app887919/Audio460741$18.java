/*
 * Shows the track-info dialog for one AudioItem with only its title and description, setting
 * artist, album, year and the shoutcast field to empty strings after removing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460741$18 implements Runnable {
    final Audio460741 this$0;
    final AudioItem val$a;
    
    Audio460741$18(final Audio460741 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.clearTrackInfo();
        // Here the dialog is prepared before the fields are filled, and refreshTrackInfoViews then
        // pushes the new values.
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.refreshTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
