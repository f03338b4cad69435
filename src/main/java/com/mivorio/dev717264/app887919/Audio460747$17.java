/*
 * Fills the owner's info fields once track info has loaded, using the item's title and
 * description, and using empty strings for artist, album and genre when trackInfo is null. Notes
 * are always cleared. It then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Implements a listener to be notified when track info has been loaded.
 * Shows the info dialog with the track info.
 */
final class Audio460747$17 implements TrackInfoListener {

    final Audio460747 owner;

    final AudioItem item;

    Audio460747$17(Audio460747 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackInfo) {
        owner.removeDialog(3);

        Audio460747.access$4900(owner);
        owner.infoTitle = item.title;
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoNotes = "";
        owner.infoDescription = item.description;
        Audio460747.access$4700(owner);

        // Set before showDialog, so the dialog is built with the flag already true.
        owner.hasTrackInfo = true;
        Audio460747.access$5100(owner);

        owner.showDialog(2);
    }
}
