/*
 * Shows the track info dialog for one AudioItem using only its title and description, with artist,
 * album, year and shoutcast blanked.
 */
package com.mivorio.dev717264.app887919;

final class Audio460581$18 implements Runnable {
	final Audio460581 this$0;

	final AudioItem audioItem;

	Audio460581$18(Audio460581 aThis, AudioItem item) {
        this.this$0 = aThis;
        
        this.audioItem = item;
    }

	@Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTrackInfoLoading();
        // Here the dialog is cleared before the fields are set and refreshed, whereas the listener
        // path clears it afterwards.
        this.this$0.clearTrackInfoDialog();
        this.this$0.trackInfoTitle = this.audioItem.title;

        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.audioItem.description;
        this.this$0.refreshTrackInfo();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
