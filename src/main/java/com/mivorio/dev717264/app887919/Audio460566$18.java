package com.mivorio.dev717264.app887919;

final class Audio460566$18
    implements Runnable
{

    Audio460566$18(Audio460566 audio460566, AudioItem ai)
    {
        owner = audio460566;
        item = ai;
    }

    @Override
    public final void run()
    {
        // These are the same fields as a null trackInfo, except that access$5100 runs before they
        // are set.
        owner.removeDialog(3);
        Audio460566.access$4900(owner);
        Audio460566.access$5100(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audio460566.access$4700(owner);
        owner.trackInfoVisible = true;
        owner.showDialog(2);
    }

    final Audio460566 owner;
    final AudioItem item;
}
