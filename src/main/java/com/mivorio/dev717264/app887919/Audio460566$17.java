package com.mivorio.dev717264.app887919;

final class Audio460566$17
implements TrackInfoListener
{

    Audio460566$17(Audio460566 audio460566, AudioItem ai)
    {
        owner = audio460566;
        item = ai;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown.
        owner.removeDialog(3);
        Audio460566.access$4900(owner);
        owner.infoTitle = item.title;
        // A null trackInfo blanks artist, album and genre; the comment is always cleared.
        if(trackInfo != null)
        {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio460566.access$4700(owner);
        owner.trackInfoVisible = true;
        Audio460566.access$5100(owner);
        owner.showDialog(2);
    }

    final Audio460566 owner;
    final AudioItem item;
}
