/*
 * Runnable that shows dialog 2 for one Audio460689 item using only the item's title and
 * description. It removes dialog 3 and resets the fields. It blanks artist, album, year and
 * shoutcast, then refreshes the views and shows the dialog.
 */
package com.mivorio.dev717264.app887919;

final class Audio460689_TrackInfoDefaultsTask implements Runnable {
    final Audio460689 outer;
    final AudioItem item;

    Audio460689_TrackInfoDefaultsTask(Audio460689 audio, AudioItem audio_item) {
        this.outer = audio;
        this.item = audio_item;
    }

    @Override
    public final void run() {
        // This is the no-info path. Unlike the listener path, prepareTrackInfoDialog runs right
        // after the reset, before the fields are filled or showingTrackInfo is set.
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
        // showingTrackInfo is set after the views are refreshed and right before showDialog.
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
