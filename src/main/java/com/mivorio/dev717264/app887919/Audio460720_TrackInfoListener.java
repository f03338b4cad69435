/*
 * Receives the TrackMetadata of one lookup for a single AudioItem and copies it into the
 * Audio460720 activity's shared trackInfo fields. The item itself always supplies the title and
 * uri. After filling the fields it refreshes the views, raises showingTrackInfo, prepares the
 * dialog and shows dialog 2, in that order.
 */
package com.mivorio.dev717264.app887919;

/**
 * Fills the info fields from the track info, then swaps dialog 3 for dialog 2.
 */
final class Audio460720_TrackInfoListener implements TrackInfoTask.Listener {
    final AudioItem item;
    final Audio460720 audio;

    Audio460720_TrackInfoListener(Audio460720 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // Title comes from the AudioItem, not from info, so it is set even when info is null.
        this.audio.trackInfoTitle = this.item.title;
        // A null info clears artist, album and genre so values from an earlier track are not
        // shown.
        if (info != null) {
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoGenre = info.genre;
        } else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoGenre = "";
        }
        // The comment is always cleared, whatever info holds.
        this.audio.trackInfoComment = "";
        // The url is also the item's own uri, whichever branch ran above.
        this.audio.trackInfoUrl = this.item.uri;
        this.audio.updateTrackInfoViews();
        // Set before showDialog(2) is called.
        this.audio.showingTrackInfo = true;
        // Here prepareTrackInfoDialog follows the field writes and the view refresh, the reverse
        // of the defaults task's order.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
