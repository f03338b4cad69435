/*
 * Runnable that replaces the owner's dialog 3 with dialog 2, showing only the given track's title
 * and description. The artist, album, year and comment fields are set to empty strings before the
 * views are refreshed.
 */
package com.mivorio.dev717264.app887919;

final class ResetRunnable implements Runnable {
  private Audio460671 owner;
    private AudioItem track;

    ResetRunnable(Audio460671 audio, AudioItem audioItem)
    {
        this.owner=audio;
        this.track = audioItem;
    }

    @Override
    public final void run()
    {
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // The dialog is prepared before the fields are filled; Audio460671_TrackInfoCallback
        // prepares it after.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.track.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
