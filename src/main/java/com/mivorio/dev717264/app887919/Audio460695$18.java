package com.mivorio.dev717264.app887919;

final class Audio460695$18
    implements Runnable
{

    @Override
    public final void run()
    {
        // The same steps as the listener with info, but all metadata except title and description
        // is blank.
        outer.removeDialog(3);
        Audio460695.access$4900(outer);
        Audio460695.access$5100(outer);
        // Only the item's own title and description are shown.
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Audio460695.access$4700(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Audio460695$18(Audio460695 audio, AudioItem audioitem)
    {
        super();
        outer = audio;
        item = audioitem;
    }

    final Audio460695 outer;
    final AudioItem item;
}
