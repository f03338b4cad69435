/*
 * Callback that copies one lookup result into Audio460784's track-info fields and shows dialog 2.
 * It uses the item captured at construction for the title and description.
 */
package com.mivorio.dev717264.app887919;

final class Audio460784_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460784 audio;
    final AudioItem item;
    Audio460784_TrackInfoListener(Audio460784 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    /**
     * With no track info, artist, album and year are shown blank. Title and description always
     * come from the item, and shoutcast is always blank.
     */
    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is dismissed before dialog 2 is shown.
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // Metadata values are copied unchanged; only the null branch substitutes empty strings.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // The order here is flag, then prepareTrackInfoDialog, then showDialog(2), whereas the
        // defaults task prepares the dialog right after resetTrackInfo.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
