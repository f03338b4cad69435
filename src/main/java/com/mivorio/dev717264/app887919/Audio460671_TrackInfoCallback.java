/*
 * Copies the result of a track-info lookup for one AudioItem into the owning Audio460671, then
 * swaps dialog 3 for dialog 2. The owner's trackInfo fields are shared state that
 * updateTrackInfoViews and prepareTrackInfoDialog read, so every field is written before either
 * call.
 */
package com.mivorio.dev717264.app887919;

final class Audio460671_TrackInfoCallback implements TrackInfoTask.Listener {
    private Audio460671 owner;
    private AudioItem track;
    
    Audio460671_TrackInfoCallback(final Audio460671 owner, final AudioItem track) {
        this.owner = owner;
        this.track = track;
    }
    
    @Override
    public final void onTrackInfo(final TrackMetadata trackInfo) {
        // Dialog 3 is removed and the track info state is reset before dialog 2 is shown with the
        // gathered info.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        // The title comes from the track captured at construction, so it is set even when the
        // lookup returned null.
        this.owner.trackInfoTitle = this.track.title;
        // Without track info, artist, album and year are blank. Title and description always come
        // from the track itself.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The comment field is blanked in both branches, so a value from an earlier track cannot
        // remain.
        this.owner.trackInfoComment = "";
        this.owner.trackInfoDescription = this.track.description;
        this.owner.updateTrackInfoViews();
        // The showing flag is set after updateTrackInfoViews and before dialog 2 is shown.
        this.owner.showingTrackInfo = true;
        // prepareTrackInfoDialog runs only after all fields and the flag are set, just before
        // showDialog(2).
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
