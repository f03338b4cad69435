/*
 * Callback that receives looked-up metadata for one item and shows it in track-info dialog 2 of
 * Audio460780. The title and description always come from the captured item, while artist, album
 * and genre come from the metadata when it is present.
 */
package com.mivorio.dev717264.app887919;

/* anonymous class */
final class Audio460780_TrackInfoListener implements TrackInfoTask.Listener {
    final /* synthetic */ Audio460780 owner;
    final /* synthetic */ AudioItem item;

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is removed before the info fields are filled and dialog 2 is shown.
        this.owner.removeDialog(3);
        owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // With no track info, the fields are set to empty strings so the dialog does not show
        // values from an earlier track.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoGenre = trackInfo.genre;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoGenre = "";
        }
        // Comment is set to an empty string in every case, whatever the metadata holds.
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.item.description;
        owner.updateTrackInfoViews();
        // Set before showDialog so the flag is already true when dialog 2 is created.
        this.owner.showingTrackInfo = true;
        // prepareTrackInfoDialog runs here after the fields and views are set, whereas the
        // defaults task prepares the dialog before filling them.
        owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }

    Audio460780_TrackInfoListener(Audio460780 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }
}
