/*
 * Fills Audio460697's track-info fields from a finished lookup. The title and uri come from the
 * captured item, the artist, album and genre come from the metadata or are blank when it is null,
 * and the comment is always blank. The views are refreshed before dialog 2 opens.
 */
package com.mivorio.dev717264.app887919;

final class Audio460697_TrackInfoListener implements TrackInfoTask.Listener {
    final Audio460697 owner;
    final AudioItem audioItem;

    Audio460697_TrackInfoListener(Audio460697 audio, AudioItem item)
    {
        owner = audio;
        audioItem = item;
    }

    /**
     * Fields are filled before showingTrackInfo is set and dialog 2 is shown, so the dialog reads
     * this item's data.
     */
    @Override
    public final void onTrackInfo(TrackMetadata info) {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = audioItem.title;
        // A null result blanks the three tag fields, so nothing from an earlier item stays.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoGenre = info.genre;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoUrl = audioItem.uri;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        // Comes after the view update and the flag, whereas the defaults task calls it right after
        // the reset.
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
