/*
 * Fills Audio460696's track-info fields from a finished lookup: the uri comes from the captured
 * item, and the title, artist and album come from the metadata, or are blank when it is null.
 * Unlike the sibling screens, the title comes from getSongTitle on the metadata, not from the
 * item.
 */
package com.mivorio.dev717264.app887919;

final class Audio460696_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460696 audio;
    final AudioItem item;

    Audio460696_TrackInfoListener(Audio460696 audio, AudioItem audioItem) {
        this.audio = audio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackMetadata info) {
        // Dialog 2 is shown only after every track field is filled and showingTrackInfo is set, so
        // it never sees partial data.
        audio.removeDialog(3);

        // Clears all fields, so those not assigned below keep the reset values rather than an
        // earlier item's.
        audio.resetTrackInfo();

        // copy the item uri to the instance item
        audio.trackInfoUrl = item.uri;

        // if item info is available, use it for the track info; otherwise use empty strings
        if (info != null) {
            audio.trackInfoTitle = info.getSongTitle();
            audio.trackInfoArtist = info.artist;
            audio.trackInfoAlbum = info.album;
        } else {
            audio.trackInfoTitle = "";
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
        }
        // The description is always cleared, even when info is present.
        audio.trackInfoDescription = "";
        audio.updateTrackInfoViews();
        audio.showingTrackInfo = true;
        // Called after the view update and the flag, the reverse of the defaults task's order.
        audio.prepareTrackInfoDialog();

        audio.showDialog(2);
    }
}
