/*
 * Fills the activity's track-info fields from an AudioItem alone, leaving artist, album, year and
 * Shoutcast blank, then removes dialog 3 and shows dialog 2. Unlike AudioItemTrackInfoListener, it
 * calls prepareTrackInfoDialog before setting the fields.
 */
package com.mivorio.dev717264.app887919;

final class AudioItemRunnable implements Runnable
{
    final Audio460716 outer;
    final AudioItem item;

    AudioItemRunnable(Audio460716 activity, AudioItem audioItem) {
        this.outer = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        this.outer.resetTrackInfo();
        this.outer.prepareTrackInfoDialog();
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        this.outer.updateTrackInfoViews();
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
