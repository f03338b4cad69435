/*
 * Fallback for when no track info is available: it removes dialog 3, keeps the item's title and
 * description, blanks artist, album, genre and notes, sets hasTrackInfo, and shows dialog 2.
 */
package com.mivorio.dev717264.app887919;

/**
 * Shows the info dialog without any track metadata.
 */
final class Audio460747$18 implements Runnable {

    final Audio460747 owner;

    final AudioItem item;

    Audio460747$18(Audio460747 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);

        Audio460747.access$4900(owner);
        Audio460747.access$5100(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoNotes = "";
        owner.infoDescription = item.description;
        Audio460747.access$4700(owner);
        owner.hasTrackInfo = true;

        owner.showDialog(2);
    }
}
