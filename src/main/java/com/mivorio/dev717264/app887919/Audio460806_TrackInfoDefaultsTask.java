/*
 * Takes the place of the tag lookup on the 460806 screen when a bundled track's asset cannot be
 * opened. The info dialog still opens, with the item's title and description and every other
 * section hidden.
 */
package com.mivorio.dev717264.app887919;

final class Audio460806_TrackInfoDefaultsTask implements Runnable {
    final AudioItem item;
    final Audio460806 owner;

    Audio460806_TrackInfoDefaultsTask(Audio460806 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // Unlike the onTrackInfo path, prepareTrackInfoDialog runs here before the fields are set.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // onPrepareDialog fills the view only while showingTrackInfo is true, so it is set just
        // before this call.
        this.owner.showDialog(2);
    }
}
