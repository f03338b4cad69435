/*
 * Callback that rebuilds the shared track info fields of Audio460689 for one captured item and
 * then swaps dialog 3 for dialog 2. The writes go straight into the activity's fields. All of them
 * and the view refresh complete before the flag, the prepare step and showDialog.
 */
package com.mivorio.dev717264.app887919;

final class Audio460689_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460689 outer;
    final AudioItem item;

    Audio460689_TrackInfoListener(Audio460689 audio, AudioItem audio_item) {
        this.outer = audio;
        this.item = audio_item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is removed before the fields are rebuilt and dialog 2 is shown.
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        // Title and description always come from the item. Only artist, album and year come from
        // trackInfo, and they are blanked when it is null.
        this.outer.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        // Shoutcast is cleared on every call, whatever trackInfo holds.
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // The views are refreshed from the newly written fields before the dialog is prepared and
        // shown.
        this.outer.updateTrackInfoViews();
        // showingTrackInfo is set before prepareTrackInfoDialog, so it runs with info marked as
        // showing.
        this.outer.showingTrackInfo = true;
        this.outer.prepareTrackInfoDialog();
        this.outer.showDialog(2);
    }
}
