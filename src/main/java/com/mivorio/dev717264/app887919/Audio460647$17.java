/*
 * Receives track info for one AudioItem, copies artist, album and year from it along with the
 * item's title and description into the Audio460647 track-info fields, and then shows dialog 2.
 * Dialog 3 is removed and the progress dialog hidden first.
 */
package com.mivorio.dev717264.app887919;

final class Audio460647$17 implements TrackInfoListener {
    final com.mivorio.dev717264.app887919.Audio460647 this$0;
    final com.mivorio.dev717264.app887919.AudioItem val$item;
    
    Audio460647$17(final com.mivorio.dev717264.app887919.Audio460647 this$0, final com.mivorio.dev717264.app887919.AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.hideProgressDialog();
        this.this$0.trackInfoTitle = this.val$item.title;
        // A null trackInfo blanks artist, album and year, so no values from an earlier track
        // remain in the dialog.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.resetTrackInfoDialog();
        // The fields and the showing flag are set before prepareTrackInfoDialog and showDialog,
        // which then display them.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
