/*
 * Removes dialog 3 and shows dialog 2 with only the audio item's title and description, blanking
 * artist, album, year and shoutcast. Unlike the listener in Audio460685$17, it calls
 * prepareTrackInfoDialog before setting the fields, then refreshes the views with
 * updateTrackInfoViews.
 */
package com.mivorio.dev717264.app887919;

final class Audio460685$18 implements Runnable {
    final Audio460685 activity;
    final AudioItem audioItem;

    Audio460685$18(Audio460685 audio460685, AudioItem audioItem) {
        this.activity = audio460685;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        Audio460685.resetTrackInfo(this.activity);
        Audio460685.prepareTrackInfoDialog(this.activity);
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        Audio460685.updateTrackInfoViews(this.activity);
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
