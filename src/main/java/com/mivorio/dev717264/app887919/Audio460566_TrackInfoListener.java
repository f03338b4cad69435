/*
 * Turns fetched TrackMetadata, which may be null, into dialog 2 after closing dialog 3. Title and
 * description always come from the item. Artist, album and genre come from the metadata only when
 * it is present.
 */
package com.mivorio.dev717264.app887919;

final class Audio460566_TrackInfoListener
implements TrackInfoTask.Listener
{

    Audio460566_TrackInfoListener(Audio460566 audio, AudioItem ai)
    {
        owner = audio;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackMetadata trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null trackInfo blanks artist, album and genre; the comment is always cleared.
        if(trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoGenre = trackInfo.genre;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoGenre = "";
        }
        owner.trackInfoComment = "";
        owner.trackInfoDescription = item.description;
        // Runs only after every field is assigned, so the views read this track's values.
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }

    final Audio460566 owner;
    final AudioItem item;
}
