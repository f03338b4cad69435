/*
 * Fills the activity's track-info fields when track info arrives, removes dialog 3 and shows
 * dialog 2. Title and description come from the audio item, while artist, album and year come from
 * the TrackInfo, or are empty strings when it is null, and the shoutcast field is always cleared.
 * Fields are set before updateTrackInfoViews so the views show the new values, and
 * prepareTrackInfoDialog runs just before the dialog is shown.
 */
package com.mivorio.dev717264.app887919;

final class Audio460685$17 implements TrackInfoListener {
    final Audio460685 activity;
    final AudioItem audioItem;

    Audio460685$17(Audio460685 audio460685, AudioItem audioItem) {
        this.activity = audio460685;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        Audio460685.resetTrackInfo(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio460685.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        Audio460685.prepareTrackInfoDialog(this.activity);
        this.activity.showDialog(2);
    }
}
