/*
 * Builds the Audio460565 info dialog from a finished tag read. Artist, album and genre come from
 * the metadata when it is present, while the title and description always come from the item.
 * After the views are refreshed, prepareTrackInfoDialog runs and dialog 2 opens.
 */
package com.mivorio.dev717264.app887919;

final class Audio460565_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460565 audio;
    final AudioItem item;

    Audio460565_TrackInfoListener(Audio460565 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // Dialog 3 is removed before the details are filled in.
        this.audio.removeDialog(3);
        this.audio.resetTrackInfo();
        // The title comes from the item, so it shows even when info is null.
        this.audio.trackInfoTitle = this.item.title;
        if (info != null) {
            // These fields are copied without checks, so a null field in the metadata reaches
            // updateTrackInfoViews unchanged.
            this.audio.trackInfoArtist = info.artist;
            this.audio.trackInfoAlbum = info.album;
            this.audio.trackInfoGenre = info.genre;
        }
        else {
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoGenre = "";
        }
        // The comment is always cleared, whether or not info was found.
        this.audio.trackInfoComment = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.updateTrackInfoViews();
        // The flag is set before dialog 2 is shown.
        this.audio.showingTrackInfo = true;
        // prepareTrackInfoDialog runs after the views are filled, the reverse of the defaults
        // task's order.
        this.audio.prepareTrackInfoDialog();
        this.audio.showDialog(2);
    }
}
