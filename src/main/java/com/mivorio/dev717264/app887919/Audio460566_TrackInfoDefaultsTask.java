/*
 * Shows dialog 2 with only the item's own title and description, and sets artist, album, genre and
 * comment to empty strings. Dialog 3 is closed and the track info reset first, and
 * updateTrackInfoViews runs only once every field has its value.
 */
package com.mivorio.dev717264.app887919;

final class Audio460566_TrackInfoDefaultsTask
    implements Runnable
{

    Audio460566_TrackInfoDefaultsTask(Audio460566 audio, AudioItem ai)
    {
        owner = audio;
        item = ai;
    }

    @Override
    public final void run()
    {
        // These are the same fields as a null trackInfo, except that prepareTrackInfoDialog runs
        // before they are set.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoGenre = "";
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    /**
     * Both references are final and set once in the constructor, because run may execute later.
     */
    final Audio460566 owner;
    final AudioItem item;
}
