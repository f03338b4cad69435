/*
 * Fills Audio460580's track-info fields for one AudioItem when track info arrives, then replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev717264.app887919;

final class Audio460580$17 implements TrackInfoListener {
    final /* synthetic */ Audio460580 owner;

    final /* synthetic */ AudioItem item;

    Audio460580$17(Audio460580 activity, AudioItem item) {
        this.owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio460580.access$4900(this.owner);
        // The title and description always come from the item, not from trackInfo.
        this.owner.trackInfoTitle = this.item.title;
        // A null trackInfo sets the artist, album and year to empty strings, so the dialog shows
        // blanks rather than values left from an earlier track.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        Audio460580.access$4700(this.owner);
        // The shown flag is set before showDialog is called.
        this.owner.trackInfoShown = true;
        Audio460580.access$5100(this.owner);
        this.owner.showDialog(2);
    }

}
