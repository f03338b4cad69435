/*
 * Turns the tags read for one bundled or remote track on the 460806 screen into the activity's
 * track-info fields and opens dialog 2. Artist, album and year come from the tags, and the rest
 * comes from the item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460806_TrackInfoListener implements TrackInfoTask.Listener {
    final AudioItem item;
    final Audio460806 owner;

    Audio460806_TrackInfoListener(Audio460806 audio, AudioItem audioItem) {
        this.owner = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // Fields are filled after resetTrackInfo so the reset does not wipe them. A null info
        // gives empty strings rather than nulls for artist, album and year.
        this.owner.removeDialog(3);
        this.owner.resetTrackInfo();
        this.owner.trackInfoTitle = this.item.title;
        if (info != null) {
            // Tag values are taken as they come. A null or empty value hides its section in the
            // dialog.
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The shoutcast field is always empty for an item's track info.
        this.owner.trackInfoShoutcast = "";
        // The description comes from the playlist item, so it appears even when no tags were read.
        this.owner.trackInfoDescription = this.item.description;
        this.owner.updateTrackInfoViews();
        this.owner.showingTrackInfo = true;
        // Here prepareTrackInfoDialog runs after the fields are filled and showingTrackInfo is set.
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
