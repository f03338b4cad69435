/*
 * Callback that copies one item's metadata into the Audio460799 track-info fields, then opens
 * dialog 2 after removing dialog 3.
 */
package com.mivorio.dev717264.app887919;

final class Audio460799_TrackInfoReadyListener implements TrackInfoTask.Listener {
    final Audio460799 audio;
    final AudioItem item;

    Audio460799_TrackInfoReadyListener(Audio460799 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);
        // Reset comes before any field is written, so the assignments below are the last word for
        // this item.
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoGenre = trackInfo.genre;
        } else {
            // A null trackInfo clears these fields so values from an earlier track are not shown.
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoGenre = "";
        }
        // Comment is blanked even when metadata arrived, because no comment is copied from
        // TrackMetadata.
        audio.trackInfoComment = "";
        // Description always comes from the item and never from the metadata.
        audio.trackInfoDescription = item.description;
        audio.updateTrackInfoViews();
        // Set only after the dialog content is prepared.
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
