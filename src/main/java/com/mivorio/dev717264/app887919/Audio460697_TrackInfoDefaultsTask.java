/*
 * Runnable that shows Audio460697's dialog 2 without lookup metadata, filling the title and uri
 * from the item and blanking the artist, album, genre and comment.
 */
package com.mivorio.dev717264.app887919;

final class Audio460697_TrackInfoDefaultsTask implements Runnable {
    final Audio460697 owner;
    final AudioItem audioItem;

    Audio460697_TrackInfoDefaultsTask(Audio460697 audio, AudioItem item)
    {
        owner = audio;
        audioItem = item;
    }

    /**
     * Fills the fields like the listener's null-info branch, but calls prepareTrackInfoDialog
     * before setting them.
     */
    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = audioItem.title;
        // No track info reaches this path, so every tag field is cleared.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        // Besides the title, the uri is the only field taken from the item.
        owner.trackInfoUrl = audioItem.uri;
        // Runs after the six assignments above, so any field it reads has this item's values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
