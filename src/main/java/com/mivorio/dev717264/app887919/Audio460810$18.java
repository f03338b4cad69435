package com.mivorio.dev717264.app887919;

final class Audio460810$18
    implements Runnable
{

    Audio460810$18(Audio460810 audio460810, AudioItem audioitem1)
    {
        owner = audio460810;
        item = audioitem1;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio460810.access$4900(owner);
        // Unlike the TrackInfoListener path, access$5100 runs here before the fields are set, not
        // after.
        Audio460810.access$5100(owner);
        owner.trackInfoTitle = item.title;
        // No metadata on this path: the dialog shows only the item's title and description.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio460810.access$4700(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio460810 owner;
    final AudioItem item;
}
