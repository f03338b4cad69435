/*
 * Fills the owning screen's track info fields for one item from fetched metadata, then refreshes
 * the views, marks the info as showing and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460577_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460577 owner;
    final AudioItem item;

    Audio460577_TrackInfoListener(Audio460577 owner, AudioItem audioItem) {
        this.owner = owner;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata richInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        this.owner.removeDialog(3);
        // resetTrackInfo runs before any field is set, so every value assigned below overrides
        // whatever it leaves.
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        // A null richInfo blanks artist, album and year with empty strings rather than null. The
        // Shoutcast field is always blanked.
        if (richInfo != null) {
            this.owner.trackInfoArtist = richInfo.artist;
            this.owner.trackInfoAlbum = richInfo.album;
            this.owner.trackInfoYear = richInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // Unlike the defaults task, prepareTrackInfoDialog runs here after the views are updated
        // and the flag is set.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
