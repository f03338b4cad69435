/*
 * Runnable that shows track-info dialog 2 for one item without any looked-up metadata. It removes
 * dialog 3, then resets and prepares the dialog. It fills the title and description from the item
 * and blanks artist, album, genre and comment before showing it.
 */
package com.mivorio.dev717264.app887919;

/* anonymous class */
final class Audio460780_TrackInfoDefaultsTask implements Runnable {
    final /* synthetic */ Audio460780 owner;
    final /* synthetic */ AudioItem item;

    Audio460780_TrackInfoDefaultsTask(Audio460780 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
